/*
 * Flow collector that, for every emitted Unit, launches the system screen for allowing installs
 * from unknown sources. The package: URI limits that screen to the activity's own package.
 */
package ru.valvotra.vpn.ui.compose

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ведёт юзера на «Установка из неизвестных источников» (`MANAGE_UNKNOWN_APP_SOURCES`,
 * scoped до этого приложения).
 */
internal class UnknownSourcesPermissionCollector(
    private val activity: ComposeMainActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.unknownSourcesLauncher.launch(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
        )
    }
}
