/*
 * Shows the connection status island with a remembered stage, advancing it through
 * ConnectionToast.next each time the computed stage changes; the island's action clears it.
 */
@file:JvmName("ConnectionToastKt")

package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.valvotra.vpn.ui.compose.eimi.EimiLink
import ru.valvotra.vpn.ui.compose.island.ConnectionIsland

/**
 * Тост статуса подключения над островом. Показанный шаг меняется через
 * [ConnectionToast.next]; по закрытию тост скрывается.
 */
@Composable
fun ConnectionStatusToast(
    stage: ConnectionToast.Stage?,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    link: EimiLink? = null,
    ) {
    // Starts null, so a lone CHECKING or CONNECTED stage stays hidden until a CONNECTING or
    // SWITCHING stage has been shown.
    var shown by remember {
        mutableStateOf<ConnectionToast.Stage?>(null)
    }
    LaunchedEffect(stage) {
        shown = ConnectionToast.next(shown, stage)
    }
    // Dismissing sets shown to null, so later CHECKING or CONNECTED stages stay hidden as well.
    ConnectionIsland(
        stage = shown,
        actionLabel = actionLabel,
        onAction = { shown = null },
        modifier = modifier,
        link = link,
    )
}
