package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Статистика реф. программы. */
@Serializable
data class ReferralStats(
    @SerialName("referral_count") val referralCount: Int = 0,
    /** Бонусные дни за рефералов. */
    @SerialName("referral_bonus_days") val referralBonusDays: Int = 0,
)
