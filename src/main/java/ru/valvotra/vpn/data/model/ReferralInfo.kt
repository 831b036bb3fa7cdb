/*
 * Serializable referral summary that reads its link from the key referral_link, with each part
 * defaulting to null when absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralInfo(
    @SerialName("referral_link") val referralLink: String? = null,
    val stats: ReferralStats? = null,
    val history: List<ReferralHistoryItem>? = null
)
