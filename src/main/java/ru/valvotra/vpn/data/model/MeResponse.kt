package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so a response missing any key still decodes. fromSnapshot is
 * transient, and kotlinx.serialization requires a transient property to keep a default.
 */
@Serializable
data class MeResponse(
    val user: UserInfo? = null,
    val subscription: SubscriptionInfo? = null,
    val referral: ReferralInfo? = null,
    @SerialName("payment_method") val paymentMethod: PaymentMethodInfo? = null,
    @Serializable(with = FlexBooleanSerializer::class)
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("renewal_price") val renewalPrice: Int? = null,
    @SerialName("renewal_plan") val renewalPlan: String? = null,
    // Число непрочитанных ответов поддержки.
    @SerialName("unread_support") val unreadSupport: Int = 0,
    val features: List<String> = emptyList(),
    val error: String? = null,
    // Не сериализуется: true, если данные взяты из локального снимка,
    // а не получены с сервера.
    @Transient val fromSnapshot: Boolean = false
)
