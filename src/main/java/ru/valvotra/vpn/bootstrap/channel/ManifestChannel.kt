package ru.valvotra.vpn.bootstrap.channel

/**
 * Один канал получения bootstrap-артефакта. Канал возвращает байты
 * артефакта, либо `null` если канал недоступен.
 */
interface ManifestChannel {

    /** Уровень канала. */
    val level: Int

    /** Id канала. */
    val id: String

    /** Канал зависит от исходящей сети. */
    val isNetwork: Boolean get() = true

    /** `null` = канал недоступен / пусто; байты = артефакт. */
    suspend fun fetch(): ByteArray?
}
