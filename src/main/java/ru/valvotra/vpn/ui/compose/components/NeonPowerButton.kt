/*
 * Draws an animated round power button on a Compose Canvas and calls the toggle callback when a
 * press is released over it. A single transition on isConnected drives the glow, colour and
 * ambient values; spring animations follow the pressed state, and a flicker Animatable plays a
 * short crackle when the state goes from off to on. All of these are read inside the Canvas
 * lambda, which paints back to front: blurred shadow, shaded shell with knurl marks, dark sheet,
 * groove and neon ring, then a separately scaled dome holding the shield, layered text, glass
 * highlights and a rim. Remembered native Paint objects are reconfigured just before each native
 * draw call. shieldPath supplies the shield outline, sized to the dome.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.BlurMaskFilter
import android.graphics.Matrix
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Рисунок кнопки для VpnPowerButton.kt. Между включённым и выключенным состоянием
 * плавно анимируются неоновое кольцо, текст, тени и свечения.
 *
 * При [skipDetails] рисуется только корпус: без кольца, щита и надписей.
 */
@Composable
fun NeonPowerButton(
    isConnected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 160,
    skipDetails: Boolean = false,
) {
    // True while a pointer is down. It drives the press scale, the dome depression, the shadow
    // offset and alpha, and which shadow blur filter is built.
    var isPressed by remember { mutableStateOf(false) }
    // The gesture loop below outlives recompositions, so it reads the latest callback.
    val currentOnToggle by rememberUpdatedState(onToggle)
    
    // Density serves two directions: dp to px for geometry, and px back to sp for the font sizes
    // computed inside the Canvas.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Every state-dependent animation below hangs off this one transition, so all of them restart
    // together whenever isConnected flips.
    val transition = updateTransition(targetState = isConnected, label = "vpn")
    
    // --- Анимация свечения ---
    val ignitionIntensity by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 400, easing = FastOutSlowInEasing) },
        label = "ignitionIntensity"
    ) { if (it) 1f else 0f }

    // The text glow runs in 350 ms against 400 ms for ignitionIntensity, so the letters reach full
    // glow slightly before the shield outline does.
    val textIgnitionAlpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 350, easing = FastOutSlowInEasing) },
        label = "textIgnitionAlpha"
    ) { if (it) 1f else 0f }

    // Multiplies both the shield neon alpha and the text glow alpha. It sits at 1 except during
    // the crackle sequence below.
    val flickerMultiplier = remember { Animatable(1f) }
    // Starts as null, so the first run of the effect sees neither off nor on. A button first
    // composed as connected therefore does not crackle.
    val wasConnected = remember { mutableStateOf<Boolean?>(null) }

    // Пиксельный неоновый эффект: "треск" трубки при включении
    LaunchedEffect(isConnected) {
        // The old value must be read before it is overwritten. wasOff is true only if the
        // previously seen state was explicitly false.
        val wasOff = wasConnected.value == false
        wasConnected.value = isConnected
        // Треск только при переходе ВЫКЛЮЧЕНО -> ВКЛЮЧЕНО
        if (isConnected && wasOff) {
            // Короткие рассинхронизированные микровспышки: как работа старой трубки
            flickerMultiplier.snapTo(1f)
            // Timeline: hold for 110 ms, dip to 0.58 over 22 ms, recover over 28 ms, wait 55 ms,
            // dip to 0.72 over 18 ms, recover over 30 ms, about 263 ms in all. A new isConnected
            // cancels this coroutine, and the else branch then snaps back to 1 so an interrupted
            // dip cannot linger.
            delay(110)
            flickerMultiplier.animateTo(0.58f, tween(22, easing = LinearEasing))
            flickerMultiplier.animateTo(1f, tween(28, easing = LinearEasing))
            delay(55)
            flickerMultiplier.animateTo(0.72f, tween(18, easing = LinearEasing))
            flickerMultiplier.animateTo(1f, tween(30, easing = LinearEasing))
        } else {
            flickerMultiplier.snapTo(1f)
        }
    }

    // Colour of the shield neon outline and of the letter halo. It tweens over 400 ms between its
    // two endpoints.
    val neonStrokeColor by transition.animateColor(transitionSpec = { tween(400) }, label = "neonStrokeColor") {
        if (it) C.onNeon
        else C.offStroke
    }
    // Used only for the dust layers of the text glow.
    val neonGlowColor by transition.animateColor(transitionSpec = { tween(400) }, label = "neonGlowColor") {
        if (it) C.onGlow
        else C.offStrokeGlow
    }
    // Final fill colour of both text lines, drawn on top of all their other layers.
    val vpnTextColor by transition.animateColor(transitionSpec = { tween(400) }, label = "textColor") {
        if (it) C.onNeon
        else C.offTextDim
    }
    // Colour shared by the ring, its bloom and the bottom reflection on the dome.
    val ambientLightColor by transition.animateColor(transitionSpec = { tween(400) }, label = "ambientColor") {
        if (it) C.ambientActive
        else C.ambientStandby
    }
    // This value never reaches 0. In standby the ring alpha is 0.4*0.2+0.8 = 0.88 and the bloom
    // alpha is 0.12; when connected they are 1.0 and 0.3.
    val ambientIntensity by transition.animateFloat(transitionSpec = { tween(400) }, label = "ambientIntensity") {
        if (it) 1f else 0.4f
    }

    // While pressed, the shell, knurls, sheet and ring all shrink to 96% around the centre. A
    // damping ratio below 1 lets the release overshoot slightly.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 300f),
        label = "pressScale",
    )
    
    // This applies inside the outer scale, so a pressed dome ends at about 0.96*0.94 ≈ 0.90 of its
    // rest size.
    val depressDepth by animateFloatAsState(
        targetValue = if (isPressed) 0.94f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "domeDepress"
    )

    // Канвас больше кнопки в 1.15 раза
    val flashScale = 1.15f
    // Example: size 160 gives a 184 dp canvas. The extra margin leaves room for the shadow offset
    // and its blur around the shell.
    val targetCanvasSize = (size * flashScale).toInt()

    // ---- Предвычисляем геометрию относительно целевого размера ----
    val stroke = with(density) { 1.dp.toPx() }
    // baseR is half of size, converted to px. For size 160 at density 2, baseR = 160 px, shellR =
    // 131.2 px and innerR = 118.4 px.
    val baseR = (size / 2f) * stroke
    val shellR = baseR * 0.82f
    val innerR = baseR * 0.74f

    // --- Оптимизация Canvas: кэшируем Paint и MaskFilter ---
    val nativePaints = remember { NeonPowerButtonPaints() }
    
    // Rebuilt only when the pressed state or the density changes. The blur radius is 4 dp while
    // pressed and 16 dp when released.
    val shadowBlurFilter = remember(isPressed, stroke) {
        BlurMaskFilter(
            (if (isPressed) 4f else 16f) * stroke,
            BlurMaskFilter.Blur.NORMAL
        )
    }
    // The blur radius is half the gap between the sheet edge (0.9 baseR) and the dome (0.74
    // baseR), that is 0.08 baseR, or 12.8 px when baseR is 160.
    val indicatorBlurFilter = remember(baseR, innerR) {
        BlurMaskFilter(
            ((baseR * 0.9f - innerR) * 0.5f),
            BlurMaskFilter.Blur.NORMAL
        )
    }

    // When effectsOn is false, only the two native blurred draws are skipped: the shadow and the
    // ring bloom. Everything else still draws.
    val effectsOn = startEffectsOn(1)

    // Направление света (x, y) для корпуса и насечек
    val lightX = -0.6f
    // Screen y grows downward, so (-0.6, -0.8) points up and to the left. The shell rim and the
    // knurl marks are brightest on the upper-left side.
    val lightY = -0.8f

    // Remembered with no keys, so the stops are computed once. It yields 181 grey stops for the
    // sweep gradient by shading a circle of normals with ambient, diffuse and specular terms.
    val shellBrush = remember {
        val lightZ = 0.6f
        // Normalises (-0.6, -0.8, 0.6), whose length is sqrt(1.36) ≈ 1.166.
        val d = sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ)
        val lx = lightX / d; val ly = lightY / d; val lz = lightZ / d

        // Полувектор между светом и взглядом (0, 0, 1) для блика
        val hzRaw = lz + 1f
        val hLen = sqrt(lx * lx + ly * ly + hzRaw * hzRaw)
        val hx = lx / hLen; val hy = ly / hLen; val hz = hzRaw / hLen
        
        // i runs from 0 to 180 inclusive, so the first and last stops share angle 0 and the
        // gradient seam closes on matching colours.
        val steps = 180
        val colors = ArrayList<Pair<Float, Color>>()
        for (i in 0..steps) {
            // The stop fraction i/steps and this angle line up because the sweep gradient starts
            // on the +x axis and turns the same way as sin does in y-down screen space.
            val rad = 360f / steps * i * (PI.toFloat() / 180f)
            // Each normal leans toward the viewer by nz = 0.4, so the ring shades like a bevel
            // rather than a vertical wall.
            val nx = cos(rad); val ny = sin(rad); val nz = 0.4f
            val m = sqrt(nx * nx + ny * ny + nz * nz)
            val snx = nx / m; val sny = ny / m; val snz = nz / m
            
            val diffNum = max(0f, snx * lx + sny * ly + snz * lz)
            val spec = max(0f, snx * hx + sny * hy + snz * hz).pow(25f)
            // The grey value is ambient 0.12, plus up to 0.25 diffuse, plus up to 0.5 specular,
            // clamped to 0..1. The stop facing the light comes out at about 0.36 (specular barely
            // adds with exponent 25); the opposite stop has no diffuse term and stays at 0.12.
            val clampedDiff = (diffNum * 0.25f + 0.12f + spec * 0.5f).coerceIn(0f, 1f)
            
            // The blue channel sits 0.02 above red and green, giving the metal a faint cool tint.
            colors.add(
                i / steps.toFloat() to Color(
                    clampedDiff,
                    clampedDiff,
                    clampedDiff + 0.02f, // B
                    1f
                )
            )
        }
        // Returned as an array so it can be spread with * into the vararg form of sweepGradient.
        colors.toTypedArray()
    }

    // The hit area matches the whole canvas, margin included, so taps slightly outside the visible
    // shell still register.
    val hitSize = targetCanvasSize.dp
    val pressModifier = modifier
        .size(hitSize)
        .pointerInput(Unit) {
            // onPress suspends until the pointer lifts or the gesture is cancelled.
            // tryAwaitRelease returns false on cancel, so the toggle fires only on a real release,
            // and isPressed is reset in both cases.
            detectTapGestures(
                onPress = {
                    isPressed = true
                    val released = tryAwaitRelease()
                    isPressed = false
                    if (released) currentOnToggle()
                }
            )
        }

    // ---- Сцена: объёмный стакан + неоновое кольцо + щит с текстом ----
    Box(
        modifier = pressModifier,
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(targetCanvasSize.dp)) {
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f
            
            // A pressed button casts a short, darker shadow (1 dp, alpha 220); a released one sits
            // higher with a lighter shadow (8 dp, alpha 160).
            val shadowY = if (isPressed) 1.dp.toPx() else 8.dp.toPx()
            val shadowAlpha = if (isPressed) 220 else 160

            // 1) Тень
            if (effectsOn) {
                // The native canvas is used because the DrawScope drawCircle takes no mask filter.
                // The shared paint is overwritten on every draw, so both its colour and its filter
                // are set here each time.
                drawContext.canvas.nativeCanvas.drawCircle(
                    cx, cy + shadowY, baseR * 0.99f,
                    nativePaints.shadow.apply { color = android.graphics.Color.argb(shadowAlpha, 0, 0, 0); maskFilter = shadowBlurFilter }
                )
            }

            // 2) Весь корпус + неоновое кольцо — ЕДИНЫЙ МАСШТАБ (вдавливается при нажатии)
            withTransform({ scale(scale, scale, Offset(cx, cy)) }) {

                // 2.1) Металлический корпус: угловой градиент с освещением
                val brush = Brush.sweepGradient(
                    *shellBrush,
                    center = Offset(cx, cy)
                )
                // The brush is rebuilt per frame because its centre depends on the canvas size,
                // which is only known inside the draw scope.
                drawCircle(brush = brush, radius = baseR)

                // Насечки по окружности гриля
                val grill = nativePaints.knurl
                // The knurl paint is shared, so its stroke width and colour are reassigned on
                // every frame and for each mark.
                grill.strokeWidth = 1.2.dp.toPx()
                val segments = 120
                for (i in 0 until segments) {
                    val angle = i * (360f / segments) * (PI.toFloat() / 180f)
                    val cos = kotlin.math.cos(angle)
                    val sin = kotlin.math.sin(angle)
                    
                    // The mark alpha runs from 0.1 up to 0.5, because the light direction has unit
                    // length. Marks facing the upper-left light are the most opaque.
                    val alpha = (max(0f, cos * lightX + sin * lightY) * 0.4f + 0.1f).coerceIn(0f, 1f)
                    grill.color = android.graphics.Color.argb(
                        (alpha * 255).toInt(), 
                        20,
                        20,
                        22
                    )
                    // Each mark runs from 0.98 to 0.93 of baseR. This is a thin band just inside
                    // the shell edge and outside the sheet, which ends at 0.9 baseR.
                    val innerRR = baseR * 0.98f
                    val outerRR = baseR * 0.93f
                    drawContext.canvas.nativeCanvas.drawLine(
                        cx + cos * innerRR, cy + innerRR * sin,
                        cx + cos * outerRR, cy + sin * outerRR,
                        grill
                    )
                }

                // The sheet's bright spot is shifted up and left by 0.2 baseR, matching the light
                // direction used for the shell.
                val sheet = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF181A1F),
                        Color(0xFF0A0A0C),
                        Color.Black
                    ),
                    center = Offset(cx - baseR * 0.2f, cy - baseR * 0.2f),
                    radius = baseR * 0.8f
                )
                val sheetRadius = baseR * 0.9f
                drawCircle(brush = sheet, radius = sheetRadius)

                // The return exits only this transform block. With skipDetails, the shadow, shell,
                // knurls and sheet are drawn and nothing else.
                if (skipDetails) return@withTransform

                // 2.2) Тёмная канавка под неоновое кольцо
                val tubeRadius = sheetRadius - innerR
                // The groove width is 0.9 - 0.74 = 0.16 baseR and it is centred at 0.82 baseR, so
                // it spans 0.74 to 0.90. That fills exactly the gap between the dome and the sheet
                // edge.
                drawCircle(color = Color.Black, radius = shellR, style = Stroke(width = tubeRadius))

                // 2.3) Неоновое кольцо
                val ringRadius = shellR
                // The lit ring is 20% of the groove width, which is 0.032 baseR.
                val newStrokeWidth = tubeRadius * 0.2f // отступ/тюбик
                val bloomAlpha = ambientIntensity * 0.3f

                // Размытое свечение кольца
                if (effectsOn) {
                    // The bloom stroke covers 90% of the groove and is softened by the blur filter
                    // remembered above.
                    nativePaints.bloom.apply {
                        strokeWidth = tubeRadius * 0.9f
                        color = ambientLightColor.copy(alpha = bloomAlpha).toArgb()
                        maskFilter = indicatorBlurFilter
                    }
                    drawContext.canvas.nativeCanvas.drawCircle(cx, cy, ringRadius, nativePaints.bloom)
                }

                // Само кольцо
                drawCircle(
                    color = ambientLightColor.copy(alpha = ambientIntensity * 0.2f + 0.8f),
                    radius = ringRadius,
                    style = Stroke(width = newStrokeWidth)
                )

                // This second scale nests inside the outer one. The dome, the shield and the text
                // sink further than the ring when pressed.
                val domeScale = depressDepth
                withTransform({
                    scale(domeScale, domeScale, Offset(cx, cy))
                }) {
                    // A near-black base disc comes first; the radial gradient then darkens the
                    // dome from a clear centre to 95% black at its edge.
                    drawCircle(color = Color(0xFF0F1012), radius = innerR)
                    val dome = Brush.radialGradient(
                        colors = listOf(Color.Transparent, Color(0xFF000000).copy(alpha = 0.95f)),
                        center = Offset(cx, cy),
                        radius = innerR
                    )
                    drawCircle(brush = dome, radius = innerR)

                    val domeDiameter = innerR * 2f
                    // The symbol height is 55% of the dome diameter, and its width keeps the
                    // 390:430 proportion of the shieldPath box. For innerR 118.4 this gives H ≈
                    // 130.2 and W ≈ 118.1.
                    val symbolH = domeDiameter * 0.55f
                    val symbolW = symbolH * (390f / 430f)
                    val symbolX = cx - symbolW / 2f
                    val symbolY = cy - symbolH / 2f

                    // The path is built at the origin, then copied and translated so that its box
                    // is centred on the dome.
                    val localPath = shieldPath(symbolW, symbolH)
                    val offsetMatrix = Matrix().apply {
                        setTranslate(symbolX, symbolY)
                    }
                    val composePath = Path()
                        .apply { addPath(localPath) }
                    // On Android, asAndroidPath exposes the path's backing platform path, so this
                    // transform moves composePath itself in place.
                    composePath.asAndroidPath().transform(offsetMatrix)

                    // Reading the Animatable value inside the draw scope redraws the canvas on
                    // each frame of the crackle.
                    val flicker = flickerMultiplier.value

                    // The fill goes first, then a native outline at 9% of the symbol width; the
                    // thinner neon stroke is drawn on top of both.
                    drawPath(path = composePath, color = C.symbolFill, style = Fill)
                    nativePaints.base.apply {
                        strokeWidth = symbolW * 0.09f
                        color = C.symbolStroke.toArgb()
                    }
                    drawContext.canvas.nativeCanvas.drawPath(
                        composePath.asAndroidPath(),
                        nativePaints.base
                    )

                    // 3) Неоновый контур щита
                    val shieldNeonAlpha = (ignitionIntensity * flicker).coerceIn(0f, 1f)
                    // Draws are skipped while the alpha is effectively zero. The colour is
                    // brightened by 10% per channel, with each channel capped at 1.
                    if (shieldNeonAlpha > 0.005f) {
                        drawPath(
                            path = composePath,
                            color = Color(
                                (neonStrokeColor.red * 1.1f).coerceAtMost(1f),
                                (neonStrokeColor.green * 1.1f).coerceAtMost(1f),
                                (neonStrokeColor.blue * 1.1f).coerceAtMost(1f),
                                shieldNeonAlpha
                            ),
                            style = Stroke(
                                width = symbolW * 0.052f,
                                join = StrokeJoin.Round,
                                cap = StrokeCap.Round
                            )
                        )
                    }

                    // ========== НАДПИСИ С НЕОНОВЫМ ПРОЯВЛЕНИЕМ ==========
                    val vpnFontSize = symbolW * 0.65f * 0.8f
                    // Font sizes are computed in px and converted to sp through density, so the
                    // text follows the button size. Example: symbolW 118.1 gives about 25.8 px.
                    val vpnStyle = TextStyle(
                        fontSize = with(density) { (vpnFontSize * 0.42f).toSp() },
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = with(density) { (vpnFontSize * 0.04f).toSp() }
                    )

                    // VPN is measured once here to size the brand text and place both lines. The
                    // drawing loop re-measures each layer with its own colour.
                    val measVpn = textMeasurer.measure(
                        text = AnnotatedString("VPN"),
                        style = vpnStyle
                    )
                    
                    // The brand text size is derived from the measured width of VPN, so the two
                    // lines scale together.
                    val brandFontSize = measVpn.size.width * 0.55f
                    val brandStyle = TextStyle(
                        fontSize = with(density) { (brandFontSize * 0.28f).toSp() },
                        fontWeight = FontWeight.W300,
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = with(density) { (brandFontSize * 0.06f).toSp() }
                    )

                    val measBrand = textMeasurer.measure(
                        text = AnnotatedString("lumora"),
                        style = brandStyle
                    )

                    val vpnX = cx - measVpn.size.width / 2f
                    // VPN is centred horizontally, and its middle sits at 48% of the symbol height
                    // from the symbol top.
                    val vpnY = symbolY + symbolH * 0.48f - measVpn.size.height / 2f
                    val vpnEmbossDepth = measVpn.size.height * 0.025f

                    val spacing = measVpn.size.height * 0.08f
                    val brandX = cx - measBrand.size.width / 2f
                    // The brand line sits directly above VPN, separated by a gap of 8% of the VPN
                    // height.
                    val brandY = vpnY - measBrand.size.height - spacing
                    val brandEmbossDepth = measBrand.size.height * 0.02f

                    // Подготовка данных о текстах для циклов
                    data class TextLine(
                        val text: String,
                        val x: Float,
                        val y: Float,
                        val style: TextStyle,
                        val embossScale: Float
                    )

                    // The brand line is drawn first, then VPN. Both receive the same stack of
                    // layers in the loop below.
                    val texts = listOf(
                        TextLine("lumora", brandX, brandY, brandStyle, brandEmbossDepth),
                        TextLine("VPN", vpnX, vpnY, vpnStyle, vpnEmbossDepth)
                    )

                    // Layer order per line: a dark body shifted up-left, four faint shadows, a
                    // faint highlight shifted down-right, then neon dust and halo when lit, and
                    // finally the letters on top.
                    texts.forEach { line ->
                        // Глубина рельефа не меньше 0.5 px
                        val finalEmbossDepth = line.embossScale.coerceAtLeast(0.5f)

                        // --- 1. Рельефная подложка ---
                        // 1.1 Внутреннее тело рельефа
                        drawText(
                            textLayoutResult = textMeasurer.measure(
                                text = AnnotatedString(line.text),
                                style = line.style.copy(color = Color.Black.copy(alpha = 0.65f))
                            ),
                            topLeft = Offset(line.x - finalEmbossDepth, line.y - finalEmbossDepth)
                        )

                        // 1.2 Мягкая внутренняя тень
                        val shadowOffset = finalEmbossDepth * 0.7f
                        /**
                         * All four offsets fall up or left and none down-right, so the soft shadow
                         * stays opposite the highlight.
                         */
                        val shadowPairs = listOf(
                            -shadowOffset to -shadowOffset,
                            shadowOffset to -shadowOffset,
                            -shadowOffset to 0f,
                            0f to -shadowOffset
                        )
                        shadowPairs.forEach { (dx, dy) ->
                            drawText(
                                textLayoutResult = textMeasurer.measure(
                                    text = AnnotatedString(line.text),
                                    style = line.style.copy(color = Color.Black.copy(alpha = 0.2f))
                                ),
                                topLeft = Offset(line.x + dx, line.y + dy)
                            )
                        }

                        // 1.3 Тонкий блик
                        drawText(
                            textLayoutResult = textMeasurer.measure(
                                text = AnnotatedString(line.text),
                                style = line.style.copy(color = Color.White.copy(alpha = 0.1f))
                            ),
                            topLeft = Offset(line.x + finalEmbossDepth * 0.8f, line.y + finalEmbossDepth * 0.8f)
                        )

                        // --- 2. Неоновое свечение ---
                        val textGlowAlpha = (textIgnitionAlpha * flicker).coerceIn(0f, 1f)
                        /**
                         * Glow layers appear only once the product of text ignition and flicker
                         * exceeds 0.01; a flicker dip can briefly push it below this.
                         */
                        if (textGlowAlpha > 0.01f) {
                            // Пиксельный неоновый эффект: резкое короткое пятно,
                            // без широкого мягкого ореола вокруг букв.
                            val dustOffset = 3f * finalEmbossDepth
                            val diagonal = dustOffset * 0.7f
                            // The dust sits at 3× the emboss depth. The centre layer has weight
                            // 0.22, the four axis layers 0.07 each, and the four diagonals at 0.7
                            // of the offset 0.03 each. The weights sum to 0.62 before the glow
                            // alpha is applied.
                            val dustLayers = listOf(
                                Pair(0f, 0f) to 0.22f,
                                Pair(-dustOffset, 0f) to 0.07f,
                                Pair(dustOffset, 0f) to 0.07f,
                                Pair(0f, -dustOffset) to 0.07f,
                                Pair(0f, dustOffset) to 0.07f,
                                Pair(-diagonal, -diagonal) to 0.03f,
                                Pair(diagonal, -diagonal) to 0.03f,
                                Pair(-diagonal, diagonal) to 0.03f,
                                Pair(diagonal, diagonal) to 0.03f
                            )
                            dustLayers.forEach { (offset, alphaMul) ->
                                val (dx, dy) = offset
                                drawText(
                                    textLayoutResult = textMeasurer.measure(
                                        text = AnnotatedString(line.text),
                                        style = line.style.copy(color = neonGlowColor.copy(alpha = (alphaMul * textGlowAlpha).coerceIn(0f, 1f)))
                                    ),
                                    topLeft = Offset(line.x + dx, line.y + dy)
                                )
                            }

                            // Цветной ореол букв — только в конце вспышки.
                            if (textGlowAlpha > 0.15f) {
                                // The halo fades in only over glow values from 0.15 to 1, remapped
                                // to an alpha of 0 to 0.35. Example: a glow of 0.575 gives
                                // (0.425/0.85)*0.35 = 0.175.
                                val letterAlpha = ((textGlowAlpha - 0.15f) / 0.85f).coerceIn(0f, 1f) * 0.35f
                                // Four copies sit at 1.5× the emboss depth along the axes, in the
                                // stroke colour rather than the glow colour.
                                listOf(-1.5f * finalEmbossDepth to 0f, 1.5f * finalEmbossDepth to 0f, 0f to -1.5f * finalEmbossDepth, 0f to 1.5f * finalEmbossDepth).forEach { (dx, dy) ->
                                    drawText(
                                        textLayoutResult = textMeasurer.measure(
                                            text = AnnotatedString(line.text),
                                            style = line.style.copy(color = neonStrokeColor.copy(alpha = letterAlpha))
                                        ),
                                        topLeft = Offset(line.x + dx, line.y + dy)
                                    )
                                }
                            }
                        }

                        // --- 3. Сами буквы ---
                        drawText(
                            textLayoutResult = textMeasurer.measure(
                                text = AnnotatedString(line.text),
                                style = line.style.copy(color = vpnTextColor)
                            ),
                            topLeft = Offset(line.x, line.y)
                        )
                    }

                    // 6) Стеклянный блик рисуем поверх сцены
                    val glassHighlight = Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.18f), Color.Transparent),
                        center = Offset(cx - innerR * 0.4f, cy - innerR * 0.6f),
                        radius = innerR * 0.8f,
                    )
                    // Angles run clockwise from 3 o'clock, so the arc from 160° to 260° traces the
                    // upper-left rim at 0.95 innerR, where the light falls.
                    drawArc(
                        brush = glassHighlight,
                        startAngle = 160f,
                        sweepAngle = 100f,
                        useCenter = false,
                        topLeft = Offset(cx - innerR * 0.95f, cy - innerR * 0.95f),
                        size = Size(innerR * 1.9f, innerR * 1.9f),
                        style = Stroke(width = innerR * 0.15f, cap = StrokeCap.Round),
                    )
                    
                    // Лёгкий отблеск снизу
                    if (ambientIntensity > 0.5f) {
                        // Shown only when ambientIntensity exceeds 0.5. The standby value of 0.4
                        // never reaches it, so the reflection belongs to the connected side of the
                        // transition.
                        val waterRefract = Brush.radialGradient(
                            colors = listOf(ambientLightColor.copy(alpha = 0.2f), Color.Transparent),
                            center = Offset(cx, cy + innerR),
                            radius = innerR * 0.5f
                        )
                        // The arc from 20° to 160° runs along the bottom of the dome edge, with a
                        // stroke 5% of innerR wide.
                        drawArc(
                            brush = waterRefract,
                            startAngle = 20f,
                            sweepAngle = 140f,
                            useCenter = false,
                            topLeft = Offset(cx - innerR, cy - innerR),
                            size = Size(domeDiameter, domeDiameter),
                            style = Stroke(width = 0.05f * innerR)
                        )
                    }

                    // Тонкая рамка
                    val border = 1.dp.toPx()
                    // A 1 dp light rim marks the dome edge. It sits inside the dome transform, so
                    // it sinks together with the dome.
                    drawCircle(
                        color = Color.White.copy(alpha = 0.1f),
                        radius = innerR,
                        style = Stroke(width = border),
                    )
                }
            }

        }
    }
}

/**
 * The shield is laid out in a 390 × 430 box, with x and y scaled independently. It has a top point
 * at (195, 40), shoulders at y 90, straight sides down to 240 and two cubics meeting at the bottom
 * tip (195, 410). Its outline spans x 50–340, symmetric about 195, so it is centred horizontally
 * in the box; vertically it spans 40–410 and sits slightly low.
 */
private fun shieldPath(w: Float, h: Float): Path {
    val path = Path()
    // Coordinates are given in a 390 x 430 box
    val sx = w / 390f
    val sy = h / 430f
    path.moveTo(195f * sx, 40f * sy)
    path.lineTo(340f * sx, 90f * sy)
    path.lineTo(340f * sx, 240f * sy)
    // Each cubic's second control point equals its end point at the tip, so each side flattens as
    // it reaches the tip.
    path.cubicTo(
        340f * sx, 350f * sy,
        195f * sx, 410f * sy,
        195f * sx, 410f * sy
    )
    path.cubicTo(
        195f * sx, 410f * sy,
        50f * sx, 350f * sy,
        50f * sx, 240f * sy
    )
    path.lineTo(50f * sx, 90f * sy)
    path.close()
    return path
}
