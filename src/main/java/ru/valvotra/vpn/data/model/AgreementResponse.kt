package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** HTML-текст пользовательского соглашения. */
@Serializable
data class AgreementResponse(
    val html: String = "",
)
