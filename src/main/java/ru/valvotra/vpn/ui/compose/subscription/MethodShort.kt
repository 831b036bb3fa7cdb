package ru.valvotra.vpn.ui.compose.subscription

/** One method's shortened identity: the bare [name] plus its [digits], split so the
 *  name and the digits suffix can be styled separately. [digits] may be null. */
data class MethodShort(val name: String, val digits: String?)
