package ru.valvotra.vpn.domain.connection

/**
 * Свежее тело подписки и путь, которым оно получено.
 */
data class LiveSubscription(
    val body: String,
    val source: SubSource,
    val served: String? = null,
) {
    /** Был ли между нами и сервером промежуточный шаг (зеркало). */
    val viaMirror: Boolean get() = source.viaMirror
}
