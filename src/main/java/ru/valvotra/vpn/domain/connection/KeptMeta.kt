package ru.valvotra.vpn.domain.connection

/** Liveness recorded for a kept instant-connect body: [savedAtMs] is when it was stored (epoch millis,
 *  compared against [InstantConnect.localCandidates]'s `nowMs`), and [confirmed] marks a body with
 *  positive evidence that it worked. */
data class KeptMeta(val savedAtMs: Long, val confirmed: Boolean)
