/*
 * Renders the home-screen card that shows which VPN server is in use and opens the server picker
 * when tapped. The main composable first works out a display server, whether the chosen code has
 * dropped out of the list, and whether the full server row applies. From those it draws one of two
 * layouts: a tinted box around SelectedServerRowBody, or a compact 60 dp row. The compact row has
 * a cross-fading icon and text, an optional load bar, and a trailing lock or arrow. Both layouts
 * fire a haptic tick before onClick, and only while canOpen holds.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.ui.compose.sheets.SelectedServerRowBody
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.borderAccent
import ru.valvotra.vpn.ui.compose.theme.pickerBrand
import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.surfaceDark
import ru.valvotra.vpn.ui.compose.theme.textMuted
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.theme.textTertiary
import ru.valvotra.vpn.ui.compose.theme.zinc400

// ── ServerSelectorCard ────────────────────────────────────────────────────────

@Composable
fun ServerSelectorCard(
    servers: List<ServerInfo>,
    selectedServerCode: String?,
    favorites: Set<String>,
    mode: String,
    isReconnecting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact string "admin_pinned" counts as pinned. Any other mode value is treated like
    // a normal mode.
    val isAdminPinned    = mode == "admin_pinned"
    val haptic           = LocalHapticFeedback.current

    // Explicitly selected server, or the recommended (else first) one in auto mode.
    val displayServer: ServerInfo? = if (selectedServerCode != null) {
        // An explicit code has no fallback. If no server has that code, displayServer is null, and
        // isUnavailable below reports the same case.
        servers.firstOrNull { it.code == selectedServerCode }
    } else {
        // In auto mode the first recommended server wins, otherwise the first server in the list.
        // An empty list gives null.
        servers.firstOrNull { it.isRecommended } ?: servers.firstOrNull()
    }

    // The selected code is no longer present in the server list.
    val isUnavailable = selectedServerCode != null &&
            servers.none { it.code == selectedServerCode }

    // The full server row is shown only for an explicit, reachable, user-chosen selection.
    val connectedServer = if (selectedServerCode != null &&
        !isReconnecting &&
        !isUnavailable &&
        !isAdminPinned
    ) displayServer else null

    // Taps work only when the card is not pinned, not reconnecting and the list is non-empty. For
    // example, auto mode with an empty list still shows its label, but the row ignores taps.
    val canOpen           = !isAdminPinned && !isReconnecting && servers.isNotEmpty()

    // The caller's modifier is applied to this outer box. The card inside only fills the box's
    // width.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(24.dp),
            colors   = CardDefaults.cardColors(
                containerColor = surfaceDark,
            ),
            border   = BorderStroke(1.dp, borderAccent),
        ) {
            // A non-null connectedServer means a code is chosen, it exists in the list, and the
            // card is neither reconnecting nor pinned.
            if (connectedServer != null) {
                // This remember sits inside the branch, so leaving and re-entering the branch
                // creates a new interaction source.
                val collapsedInteractionSource = remember { MutableInteractionSource() }
                // The 0.06 alpha tint marks the selected state. The ripple uses the same colour,
                // so the press feedback matches the tint.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(pickerBrand.copy(alpha = 0.06f))
                        .clickable(
                            interactionSource = collapsedInteractionSource,
                            indication        = ripple(color = pickerBrand),
                            enabled           = canOpen,
                            onClick           = {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onClick()
                                                },
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Favourites are matched by server code, so a favourite set built from other
                    // keys would never highlight here.
                    SelectedServerRowBody(
                        server          = connectedServer,
                        isFavorite      = connectedServer.code in favorites,
                        modifier        = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // Collapsed / reconnecting / unavailable
            val interactionSource = remember { MutableInteractionSource() }
            // clickable comes before the horizontal padding, so the ripple and touch area span the
            // full width, including the 16 dp side insets.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication        = ripple(color = brand),
                        enabled           = canOpen,
                        onClick           = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onClick()
                        },
                    )
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // Header icon: cross-fades between progress / auto-icon / warning / flag.
                AnimatedContent(
                    targetState       = isReconnecting,
                    transitionSpec    = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
                    label             = "header_icon",
                ) { reconnecting ->
                    if (reconnecting) {
                        // The animation is keyed only on isReconnecting, so only entering or
                        // leaving reconnection cross-fades. Switches among the other three icons
                        // read outer values and change without a fade.
                        CircularProgressIndicator(
                            modifier    = Modifier.size(16.dp),
                            color       = brand,
                            strokeWidth = 2.dp,
                        )
                    } else if (selectedServerCode == null) {
                        // The auto-mode icon has no content description. The text column beside it
                        // carries the meaning.
                        Icon(
                            imageVector        = Icons.Rounded.AutoAwesome,
                            contentDescription = null,
                            modifier           = Modifier.size(16.dp),
                            tint               = brand,
                        )
                    } else if (isUnavailable) {
                        // A text glyph squeezed into 16 dp stands in for a warning icon, because
                        // no ServerInfo exists to give a flag.
                        Text(
                            text     = "⚠",
                            modifier = Modifier.size(16.dp),
                            color    = Color(0xFFFFAA00),
                            fontSize = 14.sp,
                        )
                    } else {
                        // This branch is reached only with a present code while not reconnecting,
                        // which means pinned mode. Unpinned selections take the full row above.
                        // The 28 dp flag is larger than the 16 dp icons of the other states.
                        ServerFlagBox(
                            flag     = displayServer?.countryFlag ?: "",
                            size     = 28.dp,
                        )
                    }
                }

                // The 12 dp gap separates the icon from the text column in every state.
                Spacer(Modifier.width(12.dp))

                // Order decides ties. For example, reconnecting with a missing code yields
                // "reconnecting", and a null code while not reconnecting yields "auto" before
                // unavailability is checked.
                val stateKey = when {
                    isReconnecting       -> "reconnecting"
                    selectedServerCode == null -> "auto"
                    isUnavailable        -> "unavailable"
                    else                 -> "server"
                }

                AnimatedContent(
                    targetState    = stateKey,
                    transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
                    label          = "header_text",
                ) { state ->
                    Column(
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label sits inside the animated content, so it fades out and back in
                        // with every state change even though its text never changes.
                        Text(
                            text       = "Выбор сервера:",
                            color      = zinc400,
                            fontSize   = 12.sp,
                            fontFamily = InterFont,
                        )
                        // The 2 dp gap separates the fixed label from the state line under it.
                        Spacer(Modifier.height(2.dp))
                        // The branch uses the lambda's state rather than stateKey, so the outgoing
                        // content keeps its old text while it fades.
                        when (state) {
                            "auto" -> Text(
                                text       = "Авто",
                                color      = brand,
                                fontSize   = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = InterFont,
                            )
                            "reconnecting" -> Text(
                                text       = "Переключение...",
                                color      = textSecondary,
                                fontSize   = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = InterFont,
                            )
                            "unavailable" -> Row(verticalAlignment = Alignment.CenterVertically) {
                                // The raw selected code is shown because no matching ServerInfo
                                // exists to describe it.
                                Text(
                                    text       = selectedServerCode ?: "",
                                    color      = Color(0xFFFFAA00),
                                    fontSize   = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = jetBrainsMonoFont,
                                )
                                // The 6 dp gap separates the code from its suffix.
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text       = "(недоступен)",
                                    color      = Color(0xFFFFAA00).copy(alpha = 0.7f),
                                    fontSize   = 12.sp,
                                    fontFamily = InterFont,
                                )
                            }
                            else -> {
                                // displayServer is normally non-null here. The chain falls back to
                                // the selected code and then to an empty string.
                                val code = displayServer?.code ?: selectedServerCode ?: ""
                                Text(
                                    text       = code,
                                    color      = textPrimary,
                                    fontSize   = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = jetBrainsMonoFont,
                                )
                            }
                        }
                    }
                }

                // The weighted spacer takes all free width, which pushes the load bar and trailing
                // icon to the right edge.
                Spacer(Modifier.weight(1f))

                // ── Right side ────────────────────────────────────────────────

                // Load bar + % label
                if (!isReconnecting && selectedServerCode != null && displayServer != null && !isUnavailable) {
                    // This block has the same conditions as the flag branch, so in this row the
                    // load bar appears only in pinned mode.
                    ServerLoadBar(
                        loadPercent = displayServer.loadPercent,
                        modifier    = Modifier.width(60.dp),
                    )
                    // The 6 dp gap separates the bar from its percentage.
                    Spacer(Modifier.width(6.dp))
                    // The percentage is printed unclamped, so a value of 120 shows as "120%" while
                    // the bar width is capped by the layout.
                    Text(
                        text       = "${displayServer.loadPercent}%",
                        color      = zinc400,
                        fontSize   = 11.sp,
                        fontFamily = jetBrainsMonoFont,
                    )
                    // The 8 dp gap keeps the percentage clear of the lock icon that follows.
                    Spacer(Modifier.width(8.dp))
                }

                // Lock icon for admin_pinned
                if (isAdminPinned) {
                    // Pinned mode always shows the lock, even while reconnecting, and it replaces
                    // the arrow.
                    Icon(
                        imageVector        = Icons.Outlined.Lock,
                        contentDescription = "Закреплён администратором",
                        modifier           = Modifier.size(14.dp),
                        tint               = textMuted,
                    )
                } else if (!isReconnecting) {
                    // The arrow also shows when canOpen is false because the list is empty, so it
                    // does not promise that a tap will work.
                    Icon(
                        imageVector        = Icons.Filled.KeyboardArrowDown,
                        contentDescription = "Выбор сервера",
                        modifier           = Modifier.size(20.dp),
                        tint               = textTertiary,
                    )
                }
            }
            }
        }
    }
}

// ── ServerFlagBox ─────────────────────────────────────────────────────────────

@Composable
private fun ServerFlagBox(
    flag: String,
    size: Dp = 28.dp,
) {
    // The rounded 8 dp clip frames the flag glyph. Its font size is 0.55 of the box, so the
    // default 28 dp gives 15.4 sp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF070A08)),
        contentAlignment = Alignment.Center,
    ) {
        // Flag glyph scales with the box size.
        Text(
            text     = flag,
            fontSize = (size.value * 0.55).sp,
        )
    }
}

// ── ServerLoadBar ─────────────────────────────────────────────────────────────

@Composable
fun ServerLoadBar(
    loadPercent: Int,
    delayMillis: Int = 0,
    modifier: Modifier = Modifier,
) {
    // Green-ish brand below 50 %, amber below 80 %, red otherwise.
    val barColor = when {
        // The boundaries are strict: 49 takes the brand colour, 50 takes the second colour, 79
        // stays there, and 80 switches to the third.
        loadPercent < 50 -> brand
        loadPercent < 80 -> Color(0xFFFFAA00)
        else             -> Color(0xFFFF4444)
    }
    // The fill fraction is loadPercent / 100, so 75 gives 0.75. On first composition it starts at
    // that value, and later changes animate over 600 ms after delayMillis.
    val fill by animateFloatAsState(
        targetValue   = loadPercent / 100f,
        animationSpec = tween(600, delayMillis, FastOutSlowInEasing),
        label         = "load_bar_fill",
    )
    // The track is 4 dp tall. Its width comes from the caller's modifier, which is 60 dp in the
    // card.
    Box(
        modifier = modifier
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color(0x1AFFFFFF)),
    ) {
        // The coloured bar fills the fill fraction of the track's width and its whole height. It
        // is clipped to the same 2 dp corners as the track.
        Box(
            modifier = Modifier
                .fillMaxWidth(fill)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(barColor),
        )
    }
}
