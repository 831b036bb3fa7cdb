package ru.valvotra.vpn.domain.connection

// Egress-guard copy kept free of Android so it can be tested on the JVM.
object TrafficWords {
    const val SUBSCRIPTION_ENDED = "Подписка закончилась"
    val ENDED = TrafficLine(SUBSCRIPTION_ENDED)

    // Returns the ENDED line when the saved subscription is expired and the check answers false;
    // null otherwise.
    suspend fun deadEndLine(savedExpired: Boolean, me: suspend () -> Boolean): TrafficLine? {
        if (!savedExpired) return null
        // me is called only when the saved subscription is expired, and its exceptions reach the
        // caller.
        val stillActive = me()
        return if (!stillActive) ENDED else null
    }
}
