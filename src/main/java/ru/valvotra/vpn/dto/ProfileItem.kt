package ru.valvotra.vpn.dto

/**
 * One stored server profile: where it came from, its name and address, and either the share link
 * it was imported from or (configType CUSTOM) a full core config kept as its raw text.
 */
data class ProfileItem(
    val configType: String,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var link: String? = null,
) {
    companion object {
        const val CUSTOM = "CUSTOM"
    }
}
