/*
 * Pairs a MeResponse with an integer sequence number, seq.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.MeResponse

data class LiveMe(val seq: Int, val me: MeResponse)
