package ru.valvotra.vpn.domain.connection

/**
 * Хранилище профилей, вынесенное интерфейсом, чтобы логику выбора можно было проверять без Android.
 */
interface ProfileShelf {
    fun keys(): List<String>

    fun endpointOf(key: String): String?

    /** Подписка, из которой взят профиль; null, если её нет. */
    fun subOf(key: String): String?

    fun selected(): String?

    /** Можно ли прочитать профиль с этим ключом; по умолчанию можно. */
    fun readable(key: String): Boolean = true

    /**
     * ProfileSwap treats a result of zero or below as failure, even when new keys appeared.
     */
    fun add(body: String, sub: String): Int

    fun select(key: String?)

    fun remove(key: String)
}
