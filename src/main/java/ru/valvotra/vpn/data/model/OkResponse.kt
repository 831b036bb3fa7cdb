/*
 * Carries an acknowledgement flag that defaults to true when the ok key is absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
