/*
 * Only programId is required; descriptive fields default to null and both restore and hide flags
 * default to false.
 */
package ru.valvotra.vpn.ui.compose.subscription

data class UnlinkedProgram(
    val programId: Int,
    val appName: String? = null,
    val modelName: String? = null,
    val model: String? = null,
    val deviceKind: String? = null,
    val unlinkedAt: String? = null,
    val canRestore: Boolean = false,
    val canHide: Boolean = false,
)
