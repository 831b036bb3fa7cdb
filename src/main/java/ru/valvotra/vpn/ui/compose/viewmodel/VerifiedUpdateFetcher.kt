/*
 * Delegates a verified update fetch to UpdateController, passing the app descriptor, a version
 * code and a progress callback taking two Long values.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.bootstrap.AppDescriptor
import ru.valvotra.vpn.bootstrap.UpdateController

class VerifiedUpdateFetcher(
    private val controller: UpdateController,
) {
    /**
     * The controller's Result is returned unchanged, and exceptions from fetchVerifiedUpdate reach
     * the caller.
     */
    suspend fun fetch(
        descriptor: AppDescriptor,
        versionCode: Int,
        progress: (Long, Long) -> Unit,
    ): UpdateController.Result =
        controller.fetchVerifiedUpdate(descriptor, versionCode, progress)
}
