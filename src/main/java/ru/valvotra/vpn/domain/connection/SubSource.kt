package ru.valvotra.vpn.domain.connection

/**
 * Путь, которым получена подписка.
 */
enum class SubSource {
    DIRECT,
    MIRROR_PROXY,
    MIRROR_SNAPSHOT,
    /**
     * Like MIRROR_SNAPSHOT, this counts as via mirror but not as live.
     */
    MIRROR_UNKNOWN;

    /** Получено не напрямую, а через зеркало. */
    val viaMirror: Boolean get() = this != DIRECT

    /** Живое ли это чтение: напрямую или через прокси зеркала. */
    val live: Boolean get() = this == DIRECT || this == MIRROR_PROXY
}
