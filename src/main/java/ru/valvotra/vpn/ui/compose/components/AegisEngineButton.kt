/*
 * Draws a circular, animated power button whose look follows a VpnState, along with a carbon-style
 * background, a noise overlay and a soft glow. AegisEngineButton stacks centred layers: a bezel, a
 * turbine, a core and an icon. It drives them from one updateTransition for state-dependent values
 * and one infinite transition for the spin and the flash. Each animated value is read inside
 * graphicsLayer blocks or as shadow and border colours, so state changes tween smoothly. The
 * shadows come from the innerShadow and dropShadow modifiers at the end, which paint blurred
 * circles through the framework Paint's BlurMaskFilter. A click is passed straight to onClick, and
 * no state is held apart from the shared colour and easing constants.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.BlurMaskFilter
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.data.repository.VpnState
import kotlin.random.Random

/**
 * Brand is the neon accent used by the glow, the bezel neon, the turbine blades, the connecting
 * core and the icon tint. BrandDark is used in the connected fills.
 */
private val Brand = Color(0xFF00FFA3)
private val BrandDark = Color(0xFF10B981)
private val AppBlack = Color(0xFF030805)
private val CarbonBgStart = Color(0xFF0A1F14)
private val CarbonBgEnd = Color(0xFF030805)

/**
 * Both curves have a first control point y of 1, so values shoot toward their target early and
 * settle slowly. MechSpringEasing is used for the short scale changes, and SmoothFlowEasing for
 * the fades and colours.
 */
internal val MechSpringEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
internal val SmoothFlowEasing = CubicBezierEasing(0.25f, 1f, 0.3f, 1f)

@Composable
private fun CarbonBackground() {
    // The gradient centre and radius are in pixels, not fractions. The centre therefore sits half
    // a pixel from the top-left corner, and the gradient fades outward over 1500 px.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(CarbonBgStart, CarbonBgEnd),
                    center = Offset(0.5f, 0f),
                    radius = 1500f
                )
            )
    )
}

@Composable
private fun CarbonNoiseTexture() {
    // A new Paint and Random are made on every draw. Re-seeding each time keeps the pattern fixed.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val paint = Paint().apply {
            color = Color.White.copy(alpha = 0.03f)
            blendMode = BlendMode.Overlay
        }
        val canvas = drawContext.canvas
        // Fixed seed keeps the noise pattern identical between frames
        val random = Random(42)
        // The loops walk a 4 px grid column by column and fill about half of the cells with a 2×2
        // px square. A 400×800 px canvas gives 100×200 = 20,000 cells, or about 10,000 squares.
        // Because the random sequence is read column-major, a change in height shifts the pattern
        // in every later column.
        var x = 0f
        while (x < size.width) {
            var y = 0f
            while (y < size.height) {
                if (random.nextFloat() > 0.5f) {
                    canvas.drawRect(x, y, x + 2f, y + 2f, paint)
                }
                y += 4f
            }
            x += 4f
        }
    }
}

@Composable
private fun EngineGlow(state: VpnState) {
    // All three glow values use the same 1000 ms tween, so scale, opacity and radius arrive
    // together.
    val transition = updateTransition(targetState = state, label = "Glow Transition")

    val scale by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) },
        label = "Glow Scale"
    ) { st ->
        when (st) {
            // The when lists each VpnState value with no else, so a new state must be added here
            // before this compiles.
            VpnState.DISCONNECTED, VpnState.ERROR -> 1.0f
            VpnState.CONNECTING -> 0.9f
            VpnState.CONNECTED -> 1.2f
        }
    }

    val opacity by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) },
        label = "Glow Opacity"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> 0.05f
            VpnState.CONNECTING -> 0.15f
            VpnState.CONNECTED -> 0.25f
        }
    }

    // The radius is in pixels: 0.6 × 450 = 270 px when connected, and 0.7 × 450 = 315 px
    // otherwise. A smaller radius makes the glow tighter and brighter.
    val gradientRadius by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) },
        label = "Glow Radius"
    ) { st ->
        if (st == VpnState.CONNECTED) 0.6f else 0.7f
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .wrapContentSize(Alignment.Center)
    ) {
        // graphicsLayer comes before dropShadow and background, so the scale and alpha apply to
        // both the shadow and the gradient.
        Box(
            modifier = Modifier
                .size(300.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    alpha = opacity
                }
                .dropShadow(color = Brand, blurRadius = 80.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(Brand, Color.Transparent),
                        radius = gradientRadius * 450f
                    ),
                    CircleShape
                )
        )
    }
}

@Composable
fun AegisEngineButton(
    state: VpnState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // ERROR is folded into DISCONNECTED here. The ERROR branches below and in PowerIcon therefore
    // never receive it from this function, but they keep each when exhaustive.
    val currentState = if (state == VpnState.ERROR) VpnState.DISCONNECTED else state
    val interactionSource = remember { MutableInteractionSource() }

    // One transition feeds every state-driven value, but each has its own duration. The button
    // scale finishes in 300 ms, the core and icon in 400 ms, and the bezel in 1000 ms, so the
    // layers settle one after another.
    val transition = updateTransition(targetState = currentState, label = "Button Transition")

    // Engine Button Scales & Interactions
    val buttonScale by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300, easing = MechSpringEasing) }, 
        label = "Scale"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> 1.0f
            VpnState.CONNECTING -> 0.97f
            VpnState.CONNECTED -> 1.02f
        }
    }

    // Bezel Animations (Outer Metallic Ring)
    val bezelOuterShadowColor by transition.animateColor(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) }, 
        label = "Bezel Shadow"
    ) { st ->
        Color.Black.copy(alpha = 0.9f) // Same for every state
    }

    // The neon halo around the bezel fades in to 0.2 alpha only in CONNECTED and fades back to 0
    // in the other states.
    val bezelNeonShadowAlpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) }, 
        label = "Bezel Neon Shadow"
    ) { st ->
        if (st == VpnState.CONNECTED) 0.2f else 0f
    }

    // Inner Ring Neon Edge
    val bezelInnerNeonAlpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 1000, easing = SmoothFlowEasing) }, 
        label = "Bezel Inner Neon"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> 0f
            VpnState.CONNECTING -> 0.15f
            VpnState.CONNECTED -> 0.3f
        }
    }

    // Turbine Animations
    val turbineBladeOpacity by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)) }, 
        label = "Turbine Blade Opacity"
    ) { st ->
        if (st == VpnState.CONNECTING) 0.4f else 0f
    }

    // This opacity drives two layers: the green fill over the turbine and the radial fill inside
    // the core. Both appear together once the state is CONNECTED.
    val turbineAfterOpacity by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)) }, 
        label = "Turbine After Opacity"
    ) { st ->
        if (st == VpnState.CONNECTED) 1f else 0f
    }

    // Core Animations (Inner Orb)
    val coreBorderColor by transition.animateColor(
        transitionSpec = { tween(durationMillis = 400, easing = SmoothFlowEasing) }, 
        label = "Core Border"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> Color.White.copy(alpha=0.05f)
            VpnState.CONNECTING -> Brand.copy(alpha=0.2f)
            VpnState.CONNECTED -> Color.White.copy(alpha=0.3f)
        }
    }

    // Icon Animations
    val iconColor by transition.animateColor(
        transitionSpec = { tween(durationMillis = 400, easing = SmoothFlowEasing) }, 
        label = "Icon Color"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> Color(0xFF52525B)
            VpnState.CONNECTING -> Brand
            VpnState.CONNECTED -> Color.White
        }
    }

    val iconScale by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 400, easing = MechSpringEasing) }, 
        label = "Icon Scale"
    ) { st ->
        when (st) {
            VpnState.DISCONNECTED, VpnState.ERROR -> 1.0f
            VpnState.CONNECTING -> 0.95f
            VpnState.CONNECTED -> 1.05f
        }
    }

    // Interactive Loops
    val infiniteTransition = rememberInfiniteTransition()
    
    // Turbine Rotation Loop
    val spinRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing)
        )
    )

    // Icon Flash Loop
    val iconFlashAlpha by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    // With indication set to null no ripple is shown, so the only press feedback is the
    // state-driven scale. The layers are centred and nest by size: bezel 190 dp, turbine 182 dp,
    // core 158 dp and icon 56 dp. That leaves a visible bezel ring of (190 − 182) / 2 = 4 dp and a
    // turbine ring of (182 − 158) / 2 = 12 dp.
    Box(
        modifier = modifier
            .size(190.dp)
            .graphicsLayer { scaleX = buttonScale; scaleY = buttonScale }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // --- LAYER 0: MECHANICAL BEZEL (Outer Ring) ---
        Box(
            modifier = Modifier
                .fillMaxSize()
                .dropShadow(
                    color = bezelOuterShadowColor,
                    blurRadius = if (currentState == VpnState.CONNECTED) 80.dp else 60.dp,
                    offsetY = if (currentState == VpnState.CONNECTED) 40.dp else 30.dp
                )
                // Neon Outer Shadow
                .dropShadow(
                    color = Brand.copy(alpha = bezelNeonShadowAlpha),
                    blurRadius = 40.dp
                )
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFF1F2723), Color(0xFF0A120E)),
                        start = Offset(0f, 0f),
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                    )
                )
                .innerShadow(
                    color = Color.White.copy(alpha = 0.05f),
                    blurRadius = 4.dp,
                    offsetY = 2.dp
                )
                .innerShadow(
                    color = Color.Black.copy(alpha = 0.8f),
                    blurRadius = 10.dp,
                    offsetY = (-4).dp
                )
                .innerShadow(
                    color = Brand.copy(alpha = bezelInnerNeonAlpha),
                    blurRadius = 10.dp,
                    offsetY = 2.dp
                )
        )

        // --- LAYER 1: CENTRAL TURBINE ---
        Box(
            modifier = Modifier
                .size(182.dp)
                .clip(CircleShape)
                .background(createTurbineBrush())
                .innerShadow(
                    color = Color.Black,
                    blurRadius = 20.dp
                )
        ) {
            // Rapid Spinning Blades
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The parent turbine box is clipped to a circle, so the enlarged blade
                        // layer is cut back to 182 dp. spinRotation runs from 0 to 360 over 4000
                        // ms, which is one turn every 4 seconds. The spin runs in every state but
                        // is only visible while the blade opacity is above 0, which is in
                        // CONNECTING.
                        scaleX = 1.3f
                        scaleY = 1.3f
                        alpha = turbineBladeOpacity
                        rotationZ = spinRotation
                    }
                    .background(createTurbineBladeBrush())
            )

            // Connected fill over the turbine
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = turbineAfterOpacity }
                    .background(
                        Brush.linearGradient(
                            colors = listOf(BrandDark, Color(0xFF015939)),
                            start = Offset(0f, 0f),
                            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                        )
                    )
                    .innerShadow(
                        color = Color.Black.copy(alpha = 0.5f),
                        blurRadius = 15.dp
                    )
            )
        }

        // --- LAYER 2: ENERGY CORE ---
        var coreModifier = Modifier
            .size(158.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF0A120E), Color(0xFF030604)),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                )
            )
            .border(1.dp, coreBorderColor, CircleShape)
            .dropShadow(
                color = Color.Black.copy(alpha = 0.8f),
                blurRadius = 20.dp,
                offsetY = 10.dp
            )
            .innerShadow(
                color = Color.White.copy(alpha = 0.05f),
                blurRadius = 5.dp,
                offsetY = 2.dp
            )
        // These extra shadows are added or dropped at once when the state changes, not tweened.
        // They switch instantly while the border colour and other values animate.
        if (currentState == VpnState.CONNECTING) {
            coreModifier = coreModifier.innerShadow(
                color = Brand.copy(alpha = 0.05f),
                blurRadius = 20.dp
            )
        } else if (currentState == VpnState.CONNECTED) {
            coreModifier = coreModifier
                .innerShadow(
                    color = Color.White.copy(alpha = 0.3f),
                    blurRadius = 15.dp,
                    offsetY = 4.dp
                )
                .dropShadow(
                    color = Brand.copy(alpha = 0.5f),
                    blurRadius = 40.dp
                )
        }

        // Inside the core, the radial fill is drawn first and the icon on top of it.
        Box(
            modifier = coreModifier,
            contentAlignment = Alignment.Center
        ) {
            // The gradient centre of (63.2, 63.2) and its radius of 300 are in pixels. The fill
            // follows turbineAfterOpacity, so it fades in only with CONNECTED.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = turbineAfterOpacity }
                    .background(
                        Brush.radialGradient(
                            0f to Color(0xFF66FFCC),
                            0.6f to BrandDark,
                            1f to Color(0xFF00593A),
                            center = Offset(63.2f, 63.2f),
                            radius = 300f
                        )
                    )
            )

            // --- LAYER 3: ICON ---
            PowerIcon(
                tint = iconColor,
                scale = iconScale,
                alpha = if (currentState == VpnState.CONNECTING) iconFlashAlpha else 1f,
                state = currentState
            )
        }
    }
}

/**
 * The brush splits the circle into 18 sectors of 20°, each going dark, then light at its midpoint,
 * then dark. For i = 1 the stops are 20/360 ≈ 0.056, 30/360 ≈ 0.083 and 40/360 ≈ 0.111. Each
 * sector's end stop shares a position with the next sector's start, so the 54 stops run from 0 to
 * 1 with no jump in colour. The brush is rebuilt on every recomposition that reaches this call.
 */
private fun createTurbineBrush(): Brush {
    val colors = mutableListOf<Pair<Float, Color>>()
    for (i in 0 until 18) {
        val baseAngle = i * 20f
        colors.add(baseAngle / 360f to Color(0xFF050A08))
        colors.add((baseAngle + 10) / 360f to Color(0xFF0A140F))
        colors.add((baseAngle + 20) / 360f to Color(0xFF050A08))
    }
    return Brush.sweepGradient(*colors.toTypedArray())
}

/**
 * The two bright stops at 0.1 and 0.6 are half a turn apart. The gradient therefore shows two
 * blades 180° apart, each fading to transparent within 0.3 of a turn.
 */
private fun createTurbineBladeBrush(): Brush {
    val cBlue = Brand.copy(alpha = 0.8f)
    return Brush.sweepGradient(
        0f to Color.Transparent,
        0.1f to cBlue,
        0.4f to Color.Transparent,
        0.5f to Color.Transparent,
        0.6f to cBlue,
        0.9f to Color.Transparent,
        1f to Color.Transparent
    )
}

/**
 * The icon is drawn twice: first a blurred shadow pass, then a sharp stroke on top in the tint
 * colour. Both passes use the same 1.5 dp stroke geometry.
 */
@Composable
private fun PowerIcon(tint: Color, scale: Float, alpha: Float, state: VpnState) {
    Canvas(
        modifier = Modifier
            .size(56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
    ) {
        val strokeW = 1.5.dp.toPx()
        val w = size.width; val h = size.height
        val center = Offset(w/2, h/2)
        
        // The blur is 4 dp in the idle states and 12 dp in the active ones, so the icon glows more
        // widely when connecting or connected.
        val blurRadius = when (state) {
            VpnState.DISCONNECTED, VpnState.ERROR -> 4.dp.toPx()
            VpnState.CONNECTING, VpnState.CONNECTED -> 12.dp.toPx()
        }
        
        val shadowColor = when (state) {
            VpnState.DISCONNECTED -> Color.Black.copy(alpha = 0.5f)
            // In CONNECTING the shadow uses the tint with the flashing alpha, so the glow pulses
            // between 0.8 and 1.0 together with the icon.
            VpnState.CONNECTING -> tint.copy(alpha = alpha)
            VpnState.CONNECTED -> Color.White.copy(alpha = 0.6f)
            VpnState.ERROR -> Color.Black.copy(alpha=0.5f)
        }

        val shadowPaint = Paint().apply{
            color = shadowColor
            style = PaintingStyle.Stroke
            this.strokeWidth = strokeW
            strokeCap = StrokeCap.Round
            strokeJoin = StrokeJoin.Round
            if (blurRadius > 0f) {
                asFrameworkPaint().maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
            }
        }

        // Only DISCONNECTED shifts the shadow 2 dp down, which gives a dropped shadow. The other
        // states keep it centred as a halo.
        val dy = if (state == VpnState.DISCONNECTED) 2.dp.toPx() else 0f
        
        // save and restore limit the translation to the shadow pass. Without them the sharp stroke
        // would also be shifted.
        drawContext.canvas.save()
        drawContext.canvas.translate(0f, dy)
        
        drawPaths(center, shadowPaint)
        
        drawContext.canvas.restore()

        val strokePaint = Paint().apply{
            color = tint
            style = PaintingStyle.Stroke
            this.strokeWidth = strokeW
            strokeCap = StrokeCap.Round
            strokeJoin = StrokeJoin.Round
        }

        drawPaths(center, strokePaint)
    }
}

/**
 * The center parameter positions the arc, while the stem uses the draw size directly. Both agree
 * when the canvas is square, as with the 56 dp icon.
 */
private fun DrawScope.drawPaths(
    center: Offset,
    paint: Paint
) {
    val canvas = drawContext.canvas
    
    // The stem runs from 15% to 50% of the height, which is 8.4 dp to 28 dp at 56 dp. On a square
    // canvas its top, at 0.50 − 0.35 = 0.15, sits level with the top of the arc's circle.
    val path1 = Path().apply {
        moveTo(size.width / 2, size.height * 0.15f)
        lineTo(size.width / 2, size.height * 0.50f)
    }
    canvas.drawPath(path1, paint)

    // The arc radius is 35% of the width, 19.6dp at 56dp. Its 280° sweep leaves an 80° gap between
    // the ends, centred at the top where the stem stands.
    val radius = size.width * 0.35f
    val path2 = Path().apply {
        addArc(
            Rect(
                center.x - radius,
                center.y - radius,
                center.x + radius,
                center.y + radius
            ),
            -50f,
            280f
        )
    }
    canvas.drawPath(path2, paint)
}

/**
 * The content is drawn first, then a blurred ring is stroked on top of it. The stroke is 2 × blur
 * wide and centred at w/2 + blur/2, so it spans from w/2 − blur/2 to w/2 + 1.5 × blur. With a 10
 * dp blur, the ring covers 5 dp inside the edge out to 15 dp beyond it, and the blur then spreads
 * it further inward. The part past the edge is hidden only when an earlier clip applies, as in the
 * bezel.
 */
fun Modifier.innerShadow(
    color: Color,
    blurRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    shape: Shape = CircleShape
) = this.drawWithCache {
    onDrawWithContent {
        drawContent()
        val canvas = drawContext.canvas
        val paint = Paint().apply {
            this.color = color
            isAntiAlias = true
            style = PaintingStyle.Stroke
            strokeWidth = blurRadius.toPx() * 2 // Needs a stroke to draw shadow around it
            if (blurRadius.toPx() > 0f) {
                asFrameworkPaint().maskFilter =
                    BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
            }
        }
        
        canvas.save()
        // Translating shifts the whole ring. With a positive offsetY the ring moves down, so it
        // reaches further into the box at the top and the shadow is thickest there.
        canvas.translate(offsetX.toPx(), offsetY.toPx())
        canvas.drawCircle(
            center = Offset(size.width / 2, size.height / 2),
            radius = (size.width / 2) + blurRadius.toPx() / 2,
            paint = paint
        )
        canvas.restore()
    }
}

/**
 * A blurred, filled circle of radius w/2 is drawn behind the content. Only the halo that the blur
 * spreads past the edge, shifted by the offsets, remains visible around opaque content. A
 * blurRadius of 0 gives a hard-edged circle, and a colour with alpha 0 draws nothing visible.
 */
fun Modifier.dropShadow(
    color: Color,
    blurRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp
) = this.drawBehind {
    val canvas = drawContext.canvas
    val paint = Paint().apply {
        this.color = color
        isAntiAlias = true
        // BlurMaskFilter is given a radius greater than 0 only. This check keeps a zero blur from
        // reaching the framework paint.
        if (blurRadius.toPx() > 0f) {
            asFrameworkPaint().maskFilter =
                BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
        }
    }
    canvas.drawCircle(
        center = center + Offset(offsetX.toPx(), offsetY.toPx()),
        radius = size.width / 2,
        paint = paint
    )
}
