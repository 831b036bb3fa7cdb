/*
 * Serializable referral history entry whose fields default to empty or zero when the key is
 * absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReferralHistoryItem(
    val date: String = "",
    val name: String = "",
    val days: Int = 0
)
