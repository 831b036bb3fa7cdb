package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded view of the bootstrap manifest.
 *
 * [roads], [tactics], [serviceEntries] and [ruBypass] are optional and default to
 * an empty list or null when the manifest omits them.
 */
@Serializable
data class Manifest(
    @SerialName("schema_version") val schemaVersion: Int,
    val version: Long,
    @SerialName("issued_at") val issuedAt: String,
    @SerialName("soft_expires_at") val softExpiresAt: String,
    @SerialName("hard_expires_at") val hardExpiresAt: String,
    @SerialName("key_id") val keyId: String,
    val servers: List<ServerEntry>,
    @SerialName("control_planes") val controlPlanes: List<ControlPlane>,
    @SerialName("domain_pool") val domainPool: List<String>,
    val app: AppDescriptor,
    val roads: List<RoadEntry> = emptyList(),
    val tactics: TacticsEntry? = null,
    @SerialName("service_entries") val serviceEntries: List<ServiceEntry> = emptyList(),
    @SerialName("ru_bypass") val ruBypass: RuBypassEntry? = null,
)
