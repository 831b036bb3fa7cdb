package ru.valvotra.vpn.bootstrap

/**
 * Хранилище строковых значений по ключу для [ManifestCache].
 * Содержимое не проверяется: [ManifestCache.read] заново проверяет каждую запись
 * через [ManifestVerifier].
 */
interface ManifestStore {
    fun write(key: String, value: String): Boolean
    /**
     * ManifestCache treats null and an empty string the same.
     */
    fun read(key: String): String?
    fun remove(key: String)
}
