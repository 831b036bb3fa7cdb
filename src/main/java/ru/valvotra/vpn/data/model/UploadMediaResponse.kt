/*
 * Serializable media-upload reply; missing message, ticket or error fields decode as null.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadMediaResponse(
    val message: SupportMessage? = null,
    val ticket: SupportTicket? = null,
    val error: String? = null
)
