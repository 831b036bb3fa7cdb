/*
 * Turns connection facts into an engine app state, ticks an EimiEngine once per frame and draws
 * the resulting EimiFrame in two canvas layers around caller content. EimiStage records its
 * measured size and window position, and the FrameClock callback reads them together with the
 * latest VPN, traffic and toast values. Each tick runs layoutApp, then settle or setApp, the
 * island toast wiring, advance and render, in that order. The built frame goes into frameModel
 * and, when the view model owns the same engine, into model.frame. Bumping frameTick makes both
 * canvases redraw through drawWorldLayer, drawWindowLayer and finally drawReply.
 */
package ru.valvotra.vpn.ui.compose.eimi

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.ui.compose.components.powerButtonSizeDp
import ru.valvotra.vpn.ui.compose.components.startEffectsOn
import ru.valvotra.vpn.ui.compose.island.ButtonBalance
import ru.valvotra.vpn.ui.compose.island.Squircle
import ru.valvotra.vpn.ui.compose.island.flagIdOf
import ru.valvotra.vpn.ui.compose.theme.InterFont

/** Seconds an idle start may hold the engine off while nothing is known yet. */
const val HOLD_UNKNOWN_S = 1.5

/** [EimiLink] shared between the island composables and the stage; null when none is provided. */
val LocalEimiLink = staticCompositionLocalOf<EimiLink?> { null }

/** Maps the connection facts to the engine's app state. A running toast stage names the step
 *  outright; without one, the VPN and traffic states decide. */
fun eimiAppOf(state: VpnState, traffic: TrafficState, stage: ConnectionToast.Stage?): EimiEngine.App {
    // A non-null toast stage decides on its own, and state and traffic are ignored; for example, a
    // CHECKING step while the VPN reads DISCONNECTED still yields CHECKING.
    stage?.let { st ->
        return when (st.step) {
            ConnectionToast.Step.CONNECTING -> EimiEngine.App.CONNECTING
            ConnectionToast.Step.CHECKING -> EimiEngine.App.CHECKING
            ConnectionToast.Step.SWITCHING -> EimiEngine.App.SWITCHING
            ConnectionToast.Step.CONNECTED -> EimiEngine.App.CONNECTED
        }
    }
    // With no stage, a CONNECTED VPN stays CONNECTED only for OK, CHECKING or SWITCHING traffic,
    // and any other traffic value yields NET_LOST.
    return when (state) {
        VpnState.CONNECTED -> when (traffic) {
            TrafficState.OK, TrafficState.CHECKING, TrafficState.SWITCHING -> EimiEngine.App.CONNECTED
            else -> EimiEngine.App.NET_LOST
        }
        VpnState.CONNECTING -> EimiEngine.App.CONNECTING
        VpnState.DISCONNECTED -> EimiEngine.App.OFF
        VpnState.ERROR -> EimiEngine.App.ERROR
    }
}

/**
 * The window onto the world: fills [modifier]; [content] mounts inside it between two canvases.
 * The world layer is drawn behind the content, the window layer (rims, dust, home, cord, Eimi,
 * plug and the bubble reply) over it. The engine is driven by [FrameClock] while the start
 * effects are on, the stage has been measured and no external [frameState] is supplied.
 */
@Composable
fun EimiStage(
    state: VpnState,
    traffic: TrafficState,
    stage: ConnectionToast.Stage?,
    server: String?,
    modifier: Modifier = Modifier,
    model: EimiStageViewModel? = viewModel(),
    engine: EimiEngine = model?.engine ?: remember { EimiEngine() },
    link: EimiLink? = LocalEimiLink.current,
    sizeDp: Int? = null,
    calmSetting: Boolean? = null,
    serverCardTopPx: Float? = null,
    topInset: Float? = null,
    animate: Boolean = true,
    allowSettle: Boolean = false,
    frameState: State<EimiFrame?>? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val localDensity = LocalDensity.current
    // Plain pixels-per-dp factor, used below for every px to dp conversion and back.
    val density = localDensity.density
    // Until a size is given, the world window follows the power button estimate with 1.15 slack.
    val sizeCfg = LocalConfiguration.current
    // For example, a button estimate of 201 dp gives 231.15, which toInt truncates to 231.
    val worldSizeDp = (sizeDp ?: (powerButtonSizeDp(sizeCfg.screenWidthDp) * 1.15f).toInt()).toDouble()
    // effectsOn gates the clock and both canvases, so with it false nothing of the engine is
    // drawn.
    val effectsOn = startEffectsOn(3)
    // The explicit setting wins; otherwise a zeroed system animator scale asks for calm.
    val calm = calmSetting ?: rememberCalmSetting()
    // Status bar top in pixels, used both for the clock's top offset and for how far the world
    // canvas reaches upward.
    val statusTopPx = WindowInsets.statusBars.getTop(localDensity)
    // Bumped once per engine tick so both canvases redraw.
    val frameTick = remember { mutableIntStateOf(0) }
    // A fresh mount starts from the frame the view model kept, if it belongs to this engine.
    val frameModel = remember {
        // The identity check drops a kept frame from a different engine instance, so frameModel
        // then starts null.
        mutableStateOf(model?.takeIf { it.engine === engine }?.frame)
    }
    // Width and height in px; 0 to 0 until the first layout, which keeps the clock off and the
    // balance shift at zero.
    val geoPx = remember { mutableStateOf(0 to 0) }
    // The stage's top edge in window pixels.
    val windowTopPx = remember { mutableStateOf(0f) }

    // These holders let the long-lived FrameClock lambda read the newest parameters without being
    // restarted on each recomposition.
    val stageNow = rememberUpdatedState(stage)
    val connNow = rememberUpdatedState(state)
    val trafficNow = rememberUpdatedState(traffic)

    // Both art objects are created once per composition and reused on every draw.
    val eimiArt = remember { EimiArt() }
    val plugArt = remember { PlugArt() }

    // topInset is already in dp; otherwise the larger of the status bar and display cutout tops is
    // converted from px.
    val topDp = topInset ?: (
        maxOf(
            WindowInsets.statusBars.getTop(localDensity),
            WindowInsets.displayCutout.getTop(localDensity),
        ) / density
        )
    val windowTop = windowTopPx.value
    val geoSize = geoPx.value
    // Vertical shift (dp) that balances the content's centre against the button; zero until measured.
    val balanceShiftDp = remember(serverCardTopPx, topDp, worldSizeDp, windowTop, geoSize, density) {
        // For example, a stage at top 0 with a height of 700 dp has middle 350; if centerY returns
        // 320, the shift is -30 and the content moves 30 dp up.
        if (serverCardTopPx != null && geoPx.value.second > 0) {
            val stageTopDp = (windowTopPx.value / density).toDouble()
            val stageHeightDp = (geoPx.value.second.toFloat() / density).toDouble()
            val bottomDp = stageTopDp + stageHeightDp - ButtonBalance.radiusOf(worldSizeDp)
            val middleDp = stageTopDp + stageHeightDp / 2
            ButtonBalance.centerY(
                topDp.toDouble(), (serverCardTopPx / density).toDouble(), worldSizeDp, bottomDp, middleDp,
            ) - middleDp
        } else {
            0.0
        }
    }
    // Read from the clock and from the offset lambda so both see the latest shift without
    // recomposing.
    val balanceShiftState = rememberUpdatedState(balanceShiftDp)

    val measurer = rememberTextMeasurer()
    // Runs after each successful composition, pushing the current calm flag and flag id into the
    // engine.
    SideEffect {
        engine.calm = calm
        engine.setServer(flagIdOf(server))
    }

    // With an external frameState the canvases draw that frame, so the own clock stays off; it
    // also waits for a positive measured width.
    val clockOn = effectsOn && geoPx.value.first > 0 && frameState == null
    // A one-element array is a mutable seconds counter that survives recomposition without
    // triggering it.
    val idleArmed = remember { DoubleArray(1) }
    FrameClock({ clockOn }) { dt ->
        // An idle start waits a little while everything still reads OFF.
        if (allowSettle && engine.app == EimiEngine.App.OFF && frameModel.value == null &&
            idleArmed[0] < HOLD_UNKNOWN_S &&
            eimiAppOf(connNow.value, trafficNow.value, stageNow.value) == EimiEngine.App.OFF
        ) {
            // At 60 fps about 90 ticks reach 1.5 s. The counter is never reset here, so once it
            // passes the limit the hold cannot start again.
            idleArmed[0] += dt
            // Returning skips layout, rendering and the frameTick bump, so the canvases keep
            // whatever they showed.
            return@FrameClock
        }
        val (w, h) = geoPx.value
        // For example, a status bar top of 96 px, a stage top of 0 and a density of 3 give 32 dp;
        // a stage top of 200 px goes negative and clamps to 0.
        val clockTopDp = ((statusTopPx - windowTopPx.value) / density).coerceAtLeast(0f).toDouble()
        val px = density.toDouble()
        val wDp = w / px
        val hDp = h / px
        // The centre is the stage middle, with the balance shift added vertically so the engine
        // lines up with the shifted content.
        engine.layoutApp(
            wDp,
            hDp,
            worldSizeDp,
            wDp / 2,
            hDp / 2 + balanceShiftState.value,
            clockTopDp,
            hDp,
        )
        val startedApp = eimiAppOf(connNow.value, trafficNow.value, stageNow.value)
        // An engine still OFF that meets an already connected or lost state goes through settle
        // rather than setApp while animate is on.
        if (animate && engine.app == EimiEngine.App.OFF &&
            (startedApp == EimiEngine.App.CONNECTED || startedApp == EimiEngine.App.NET_LOST)
        ) {
            engine.settle(startedApp)
        } else {
            engine.setApp(startedApp)
        }
        // The island's icon centre (window px) mapped into the stage's dp space.
        if (link != null) {
            // The island gives window px: x is only divided by density, while y first loses the
            // stage top, so y 300 px with top 150 and density 3 gives 50 dp; a null icon clears
            // it.
            engine.toastIcon = link.islandIcon?.let {
                EimiEngine.Pt((it.x / density).toDouble(), ((it.y - windowTopPx.value) / density).toDouble())
            }
            engine.setToast(link.islandShown, link.islandTextKey)
        }
        engine.advance(dt)
        val built = engine.render()
        frameModel.value = built
        // Storing the frame in the owning view model lets a later mount resume from it through
        // frameModel.
        if (model != null && model.engine === engine) model.frame = built
        if (link != null) {
            // The engine point is in stage dp, so it is scaled back to px and shifted by the stage
            // top into window coordinates for the island.
            val eyes = engine.eyesPoint()
            link.eimiEyes = Offset((eyes.x * px).toFloat(), (eyes.y * px).toFloat() + windowTopPx.value)
        }
        // The same dp-to-window conversion as the eyes: multiply by density, then add the stage's
        // window top.
        if (link != null) link.windowTop = ((engine.g.cy - engine.g.b * ButtonBalance.WINDOW_TOP_OF_B) * px).toFloat() + windowTopPx.value
        // Both canvases read this counter, so each tick invalidates their drawing.
        frameTick.intValue += 1
    }

    Box(
        modifier
            .onGloballyPositioned {
                // Every placement refreshes size and window y, which the clock, the balance shift
                // and the top offset read.
                geoPx.value = it.size.width to it.size.height
                windowTopPx.value = it.positionInWindow().y
            }
            .pointerInput(engine) {
                awaitEachGesture {
                    // A down that something else has already consumed starts no gesture here.
                    val down = awaitFirstDown(requireUnconsumed = true)
                    var pan = false
                    val up =
                        drag(down.id) { change ->
                            pan = true
                            engine.handle(
                                Ev.Pan(change.positionChange().x.toDouble() / density),
                            )
                            change.consume()
                        }
                    // A press released without moving is a tap.
                    if (up && !pan) {
                        // Only a normal release with no reported move counts as a tap, and a
                        // cancelled press sends nothing.
                        engine.handle(Ev.Tap)
                        down.consume()
                    }
                }
            },
    ) {
        // The world canvas extends above the stage by its top offset (up to the status bar).
        val topOffset = windowTopPx.value.coerceIn(0f, statusTopPx.toFloat()).roundToInt()
        // Measured taller by topOffset and placed that far up, the canvas covers the area above
        // the stage while the layout still reports the stage size.
        Canvas(
            Modifier.fillMaxSize().layout { measurable, constraints ->
                val placeable = measurable.measure(
                    Constraints.fixed(
                        constraints.maxWidth,
                        constraints.maxHeight + topOffset,
                    ),
                )
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(0, -topOffset)
                }
            },
        ) {
            // Reading the tick subscribes this draw block to it, so each engine tick redraws.
            frameTick.intValue
            // An external frame wins over the clock's own frame.
            val f = frameState?.value ?: frameModel.value
            if (effectsOn && f != null) {
                // Shifting back down by topOffset keeps the world aligned with the window canvas
                // coordinates.
                translate(0f, topOffset.toFloat()) {
                    drawWorldLayer(f, density, plugArt, false)
                }
            }
        }
        // The shift is applied in the placement lambda, so a new value moves the content without
        // recomposing it.
        Box(Modifier.fillMaxSize().offset { IntOffset(0, (balanceShiftState.value * density).roundToInt()) }) {
            content()
        }
        // Declared after the content, so the window layer paints over it.
        Canvas(Modifier.fillMaxSize()) {
            frameTick.intValue
            val f = frameState?.value ?: frameModel.value
            if (effectsOn && f != null) {
                drawWindowLayer(f, density, eimiArt, plugArt, measurer)
            }
        }
    }
}

/** Whether the system animator duration scale is zeroed; false when it cannot be read. */
@Composable
private fun rememberCalmSetting(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // A read failure gives false, and a missing setting defaults to 1, which also means not
        // calm; only an exact 0 counts.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/** The world layer: the world and its fog in world units, then, outside the window, a fade
 *  towards [FADE] at the bottom. */
fun DrawScope.drawWorldLayer(
    f: EimiFrame,
    d: Float,
    plugArt: PlugArt,
    inWindow: Boolean,
) {
    val geo = f.geo
    val worldFlag = { scope: DrawScope, id: String -> scope.drawWorldFlag(id) }

    // World units place the origin at the window centre; with u 0.5 and a density of 3, one unit
    // is 1.5 px.
    withTransform({
        translate((geo.cx * d).toFloat(), (geo.cy * d).toFloat())
        scale(
            (geo.u * d).toFloat(),
            (geo.u * d).toFloat(),
            pivot = Offset.Zero,
        )
    }) {
        drawWorld(f.world, plugArt, worldFlag)
        // Fog below 0.01 is skipped; full fog gives cloud alpha 0.92 and a base rectangle at half
        // that.
        if (f.world.fog > 0.01) {
            val va = (f.world.fog * 0.92).toFloat()
            drawRect(
                color = Svg.rgb("#0b1418"),
                topLeft = Offset(-260f, -1290f),
                size = Size(520f, 1480f),
                alpha = va * 0.5f,
            )
            // Soft radial clouds, each gently breathing unless calm.
            FOG_CLOUDS.forEachIndexed { i, cl ->
                val sc = if (f.world.calm) 1f else (1 + sin(f.world.t * 0.6 + i) * 0.05).toFloat()
                // The breathing scale stays within 0.95 to 1.05 of the cloud's size, and calm
                // fixes it at 1.
                withTransform({
                    translate(cl[0], cl[1])
                    scale(sc, sc, pivot = Offset.Zero)
                }) {
                    // Each oval is centred on the translated origin with the listed x and y radii.
                    drawOval(
                        brush = Svg.radialAt(
                            0f,
                            0f,
                            cl[2],
                            cl[3],
                            0.0f to Svg.rgb("#2a3a44", 0.95f),
                            0.6f to Svg.rgb("#1c2a33", 0.55f),
                            1.0f to Svg.rgb("#1c2a33", 0.0f),
                        ),
                        topLeft = Offset(-cl[2], -cl[3]),
                        size = Size(2 * cl[2], 2 * cl[3]),
                        alpha = va,
                    )
                }
            }
        }
    }
    // The bottom fade applies only outside the window; with botTop 600 and a density of 3 it
    // starts at 1530 px and spans 276 px.
    if (!inWindow) {
        val fromY = ((geo.botTop - 90) * d).toFloat()
        val fadeHeight = 92 * d
        drawRect(
            Brush.verticalGradient(
                0f to FADE.copy(alpha = 0f),
                1f to FADE,
                startY = fromY,
                endY = fromY + fadeHeight,
            ),
            Offset(0f, fromY),
            Size(size.width, fadeHeight),
        )
    }
}

/** The window layer: the world clipped to the round window with its rim, the dust and shadow,
 *  then home, cord, Eimi, the plug and its spark inside the inner rim, and the bubble reply. */
fun DrawScope.drawWindowLayer(
    f: EimiFrame,
    d: Float,
    art: EimiArt,
    plugArt: PlugArt,
    measurer: TextMeasurer,
) {
    val geo = f.geo
    val px = d.toDouble()
    val cx = (geo.cx * px).toFloat()
    val cy = (geo.cy * px).toFloat()
    val r = (geo.r * px).toFloat()
    val rw = (geo.rw * px).toFloat()
    // Round clip of radius r around the window centre, used by the first two clipped blocks.
    val clip = Path().apply {
        addOval(Rect(cx - r, cy - r, cx + r, cy + r))
    }
    val colA = Svg.argb(f.colArgb)
    // The world is redrawn with inWindow true, which skips the bottom fade, then darkened from 62
    // % of the radius outward.
    clipPath(clip) {
        drawWorldLayer(f, d, plugArt, true)
        // Darkening towards the rim.
        drawCircle(
            brush = Svg.radialAt(
                cx,
                cy,
                r,
                r,
                0.62f to Color.Black.copy(alpha = 0f),
                0.9f to Color.Black.copy(alpha = 0.35f),
                1.0f to Color.Black.copy(alpha = 0.75f),
            ),
            radius = r,
            center = Offset(cx, cy),
        )
    }
    // A wide dark stroke 2.2 times the rim width sits under a thinner colored stroke that is faded
    // by ringA.
    circleStroke(
        cx,
        cy,
        r,
        Svg.rgb("#0b0d0c"),
        rw * 2.2f,
    )
    circleStroke(cx, cy, r, colA, rw * 0.75f, f.ringA.toFloat())

    // Sun glow, dust dots and the shadow are clipped to the full window radius.
    clipPath(clip) {
        val dust = f.dust
        val sunBrush = Svg.radialAt(
            (dust.sunCx * px).toFloat(),
            (dust.sunCy * px).toFloat(),
            (dust.sunRx * px).toFloat(),
            (dust.sunRy * px).toFloat(),
            0.0f to Svg.rgb("#FFC27A", 0.55f),
            0.45f to Svg.rgb("#FF9E6A", 0.2f),
            1.0f to Svg.rgb("#FF8A6A", 0.0f),
        )
        drawOval(
            sunBrush,
            Offset(
                ((dust.sunCx - dust.sunRx) * px).toFloat(),
                ((dust.sunCy - dust.sunRy) * px).toFloat(),
            ),
            Size((dust.sunRx * 2 * px).toFloat(), (dust.sunRy * 2 * px).toFloat()),
            alpha = dust.sunA.toFloat(),
        )
        // Each dot is x, y, radius and alpha in dp, and its alpha is clamped to 0..1.
        for (dot in dust.dots) {
            circle(
                (dot[0] * px).toFloat(),
                (dot[1] * px).toFloat(),
                (dot[2] * px).toFloat(),
                Svg.rgb("#FFE0B0"),
                dot[3].toFloat().coerceIn(0f, 1f),
            )
        }
        val shadowBrush = Svg.radialAt(
            (f.shadowX * px).toFloat(),
            (f.shadowY * px).toFloat(),
            (f.shadowRx * px).toFloat(),
            (f.shadowRy * px).toFloat(),
            0.0f to Color.Black.copy(alpha = 0.55f),
            1.0f to Color.Black.copy(alpha = 0f),
        )
        drawOval(
            shadowBrush,
            Offset(
                ((f.shadowX - f.shadowRx) * px).toFloat(),
                ((f.shadowY - f.shadowRy) * px).toFloat(),
            ),
            Size((f.shadowRx * 2 * px).toFloat(), (2 * f.shadowRy * px).toFloat()),
        )
    }
    // Everything below stays inside the inner edge of the rim.
    val innerR = r - rw * 0.4f
    // For example, r 300 px with rw 20 px gives an inner radius of 292 px.
    val innerClip = Path().apply {
        addOval(Rect(cx - innerR, cy - innerR, cx + innerR, cy + innerR))
    }
    // A null flag id is drawn as the empty id.
    val worldFlag = { scope: DrawScope, id: String? -> scope.drawWorldFlag(id.orEmpty()) }
    clipPath(innerClip) {
        // Home is drawn in world units around the window centre, like the world layer.
        withTransform({
            translate(cx, cy)
            scale(
                (geo.u * px).toFloat(),
                (geo.u * px).toFloat(),
                pivot = Offset.Zero,
            )
        }) {
            drawHome(
                plugArt,
                colA,
                f.plug.homeWin.toFloat(),
                f.plug.plugWin.toFloat(),
            )
        }
        // The cord gets u and the density as arguments instead of a canvas transform.
        drawCord(
            plugArt,
            f.plug.cord,
            geo.u.toFloat(),
            colA,
            f.plug.lit.toFloat(),
            f.world.t,
            f.plug.pulseU,
            f.world.calm,
            d,
        )
        drawEimi(f.pose, f.frame, colA, art, worldFlag, d)
        val pl = f.plug.plug
        // The plug scale is u × 1.4 × k, with sx also applied horizontally, so an sx of -1 mirrors
        // the plug.
        withTransform({
            translate((pl.x * px).toFloat(), (pl.y * px).toFloat())
            scale(
                (geo.u * 1.4 * pl.k * pl.sx * px).toFloat(),
                (geo.u * 1.4 * pl.k * px).toFloat(),
                pivot = Offset.Zero,
            )
        }) {
            drawPlugHouse(
                plugArt,
                colA,
                f.plug.lit.toFloat(),
                pl.view,
                f.plug.type,
                f.plug.nextType,
                pl.morph,
            )
        }
        // Four diagonal spark strokes around the plug while a spark runs.
        if (f.plug.sparkK >= 0.0) {
            // At k 0 the strokes run from 6u to 9u at full alpha; at k 1 they run from 12u to 16u
            // and are invisible. A negative sparkK draws none.
            val k = f.plug.sparkK.toFloat()
            val u = (geo.u * px).toFloat()
            val r1 = (6 + 6 * k) * u
            val r2 = (9 + 7 * k) * u
            for (ang in listOf(45.0, 135.0, 225.0, 315.0)) {
                val dx = cos(Math.toRadians(ang)).toFloat()
                val dy = sin(Math.toRadians(ang)).toFloat()
                line(
                    (pl.x * px).toFloat() + dx * r1,
                    (pl.y * px).toFloat() + dy * r1,
                    (pl.x * px).toFloat() + dx * r2,
                    (pl.y * px).toFloat() + dy * r2,
                    Svg.rgb("#FFE3A8"),
                    u * 1.1f,
                    1f - k,
                    StrokeCap.Round,
                )
            }
        }
    }
    // The reply is drawn last and outside the inner clip, so it can extend past the window.
    drawReply(f.bubble, d, measurer)
}

private val FADE = Svg.rgb("#04150f")

/** Fog clouds in world units: x, y, radius x, radius y. */
private val FOG_CLOUDS: List<FloatArray> =
    listOf(
        floatArrayOf(-120f, -60f, 120f, 44f),
        floatArrayOf(90f, -120f, 140f, 50f),
        floatArrayOf(10f, 20f, 170f, 46f),
        floatArrayOf(-40f, -30f, 90f, 34f),
        floatArrayOf(60f, 10f, 80f, 30f),
        floatArrayOf(-60f, -200f, 150f, 46f),
        floatArrayOf(170f, 40f, 110f, 40f),
    )

/** The bubble reply: a 138 × 44 dp squircle with a pointer down to its tip and two lines of
 *  text, scaled about its centre and faded by its alpha. */
private fun DrawScope.drawReply(
    bb: BubbleFrame,
    density: Float,
    measurer: TextMeasurer,
) {
    // A nearly transparent bubble draws nothing at all.
    if (bb.a < 0.002) return
    val a = bb.a.toFloat().coerceIn(0f, 1f)
    val px = density.toDouble()
    // Scaling about the bubble centre makes it grow or shrink in place.
    withTransform({
        scale(bb.k.toFloat(), bb.k.toFloat(), pivot = Offset((bb.cx * px).toFloat(), (bb.cy * px).toFloat()))
    }) {
        val bubble = Path()
        val bubbleW = px * 138.0
        val bubbleH = px * 44.0
        // Squircle outline at the bubble's top-left corner, with its corner radius taken from islR
        // for a 44 dp height.
        Squircle.path(
            bubble,
            bb.x * px,
            bb.y * px,
            bubbleW,
            bubbleH,
            Squircle.islR(44.0) * px,
        )
        // A black fill followed by a 1 dp gradient stroke that fades from top to bottom.
        fill(bubble, Color.Black, a)
        val bubbleTop = (bb.y * px).toFloat()
        drawPath(
            bubble,
            Brush.verticalGradient(
                0.0f to Color.White.copy(alpha = 0.22f),
                0.35f to Color.White.copy(alpha = 0.07f),
                1.0f to Color.White.copy(alpha = 0.03f),
                startY = bubbleTop,
                endY = bubbleTop + bubbleH.toFloat(),
            ),
            alpha = a,
            style = Stroke(width = density * 1f),
        )
        // The pointer from the bubble's bottom edge down to the tip.
        val tipX = (bb.tipX * px).toFloat()
        // The pointer's base starts 2 dp above the bubble bottom, so it overlaps the edge and
        // leaves no gap.
        val baseY = ((bb.y + 44.0 - 2) * px).toFloat()
        val tipY = (bb.tipY * px).toFloat()
        val arrow = Path()
        // At a density of 3 the base half-width is 21 px and the curve handles sit 12 px and 6 px
        // from the tip.
        val halfBase = 7 * density
        arrow.moveTo(tipX - halfBase, baseY)
        val outer = 4 * density
        val inner = 2 * density
        val nearTipY = tipY - inner
        arrow.cubicTo(tipX - outer, baseY, tipX - inner, nearTipY, tipX, tipY)
        arrow.cubicTo(tipX + inner, nearTipY, tipX + outer, baseY, tipX + halfBase, baseY)
        arrow.close()
        fill(arrow, Color.Black, a)
        // Both lines are centred horizontally on the bubble and placed by their first baseline.
        val cxI = (bb.x * px).toFloat() + bubbleW.toFloat() / 2
        // Halfway down the 44 dp bubble; the first baseline sits 3.5 dp above it and the second
        // 12.5 dp below.
        val top = ((bb.y + 22.0) * px).toFloat()
        val l1 = measurer.measure(REPLY_LINE_1, REPLY_STYLE_1)
        val l2 = measurer.measure(REPLY_LINE_2, REPLY_STYLE_2)
        drawText(
            l1,
            color = Svg.rgb("#EBF0F5"),
            topLeft = Offset(cxI - l1.size.width / 2f, top - 3.5f * density - l1.firstBaseline),
            alpha = a * 0.62f,
        )
        drawText(
            l2,
            color = Color.White,
            topLeft = Offset(cxI - l2.size.width / 2f, top + 12.5f * density - l2.firstBaseline),
            alpha = a * 0.96f,
        )
    }
}

/**
 * The two reply lines, measured and drawn on every call with their own styles.
 */
const val REPLY_LINE_1 = "Нажмите, чтобы"
const val REPLY_LINE_2 = "включить VPN"

private val REPLY_STYLE_1 = TextStyle(
    fontSize = 11.5.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = InterFont,
    letterSpacing = (-0.01).em,
)
private val REPLY_STYLE_2 = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = InterFont,
    letterSpacing = (-0.01).em,
)
