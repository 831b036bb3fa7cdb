/*
 * Decodes a response's methods list, which is empty when the key is absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodsResponse(
    val methods: List<PaymentMethod> = emptyList()
)
