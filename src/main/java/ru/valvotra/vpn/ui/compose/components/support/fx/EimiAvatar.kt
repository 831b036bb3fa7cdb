package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import ru.valvotra.vpn.ui.compose.eimi.EimiArt
import ru.valvotra.vpn.ui.compose.eimi.EimiEngine
import ru.valvotra.vpn.ui.compose.eimi.FrameClock
import ru.valvotra.vpn.ui.compose.eimi.Pose
import ru.valvotra.vpn.ui.compose.eimi.Svg
import ru.valvotra.vpn.ui.compose.eimi.drawEimi

const val AVATAR_GRID_TOP = 14.0
const val AVATAR_GRID_MID = 42.0
const val AVATAR_GRID_H = 56.0   // the avatar's width spans this many grid units
const val EIMI_AVATAR_TAG = "eimi_avatar"

/**
 * The eimi avatar: the figure drawn inside a circle of [size], in green.
 *
 * A mood [engine] advances and renders the pose every frame. Passing an [engine] lets callers
 * with several eimi on one screen keep each one's mood independent.
 *
 * [calm] — when true the frame clock stops and the last pose stays on screen. When null it
 * follows [rememberCalmSettingFx].
 */
@Composable
fun EimiAvatar(
    size: Dp,
    modifier: Modifier = Modifier,
    engine: AvatarEngine = remember { AvatarEngine() },
    calm: Boolean? = null,
) {
    val art = remember { EimiArt() }
    val clock = remember { mutableIntStateOf(0) }
    val gene = remember { mutableStateOf<Pose?>(null) }

    val calmMode = calm ?: rememberCalmSettingFx()
    val onScreen = remember { androidx.compose.runtime.mutableStateOf(false) }
    val active = remember(calmMode) { { onScreen.value && !calmMode } }
    FrameClock(active) { tMs ->
        engine.calm = calmMode
        engine.advance(tMs)
        gene.value = engine.render()
        clock.intValue++
    }

    // The clock only runs once the canvas is laid out with a nonzero width and calm is off.
    Canvas(modifier = modifier.size(size).clip(CircleShape).testTag(EIMI_AVATAR_TAG)
        .onGloballyPositioned { onScreen.value = it.size.width > 0 }) {
        clock.intValue   // read within the draw scope so each frame repaints
        val pose = gene.value ?: engine.render()
        val px = this.size.width.toDouble()
        val u = px / AVATAR_GRID_H
        drawEimi(pose, EimiEngine.Frame(u, u, AVATAR_GRID_MID, px / 2, px / 2), Svg.rgb("#00FFA3"), art, { _ -> }, 1f)
    }
}
