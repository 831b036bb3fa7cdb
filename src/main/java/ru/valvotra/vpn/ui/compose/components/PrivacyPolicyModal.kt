/*
 * Shows a full-screen privacy-policy sheet that slides, scales and fades in over a dimmed backdrop
 * when visible is true, and animates back out before it leaves composition. PrivacyPolicyModal
 * drives four floats from one transition keyed on visible, and keeps the backdrop and sheet
 * composed while either the backdrop or the sheet alpha is above zero. Tapping the backdrop or the
 * round close button calls onClose; taps on the sheet itself are absorbed. The caller owns visible
 * and must set it to false for the close animation to run. The body is a scrolling column of
 * numbered sections built from TosSection, TosParagraph and TosListItem, with text taken from
 * Strings. It is drawn under an edge-fade mask with a hand-drawn scrollbar, plus a bouncing hint
 * that fades once the user scrolls.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.NeonEmerald

// ── Lucide иконки ──

val LucideX: ImageVector = ImageVector.Builder(
    name = "X", defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f
).addPath(
    pathData = PathBuilder().moveTo(18f, 6f).lineTo(6f, 18f).moveTo(6f, 6f).lineTo(18f, 18f).nodes,
    stroke = SolidColor(Color.White), strokeLineWidth = 2f,
    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
).build()

/**
 * Downward chevron on the same 24-unit viewport, stroked in white so that the Icon tint at the
 * scroll hint can recolour it.
 */
val LucideChevronDown: ImageVector = ImageVector.Builder(
    name = "ChevronDown", defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f
).addPath(
    pathData = PathBuilder().moveTo(6f, 9f).lineTo(12f, 15f).lineTo(18f, 9f).nodes,
    stroke = SolidColor(Color.White), strokeLineWidth = 2f,
    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
).build()

/**
 * Shield outline made of two curves and three lines closed into one contour, with a short vertical
 * stroke and a 0.01-unit segment that the round caps turn into a dot, forming an alert mark inside
 * it.
 */
private val LucideShieldAlert: ImageVector = ImageVector.Builder(
    name = "ShieldAlert", defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f
).addPath(
    pathData = PathBuilder()
        .moveTo(12f, 22f)
        .curveTo(12f, 22f, 20f, 18f, 20f, 12f)
        .lineTo(20f, 5f)
        .lineTo(12f, 2f)
        .lineTo(4f, 5f)
        .lineTo(4f, 12f)
        .curveTo(4f, 18f, 12f, 22f, 12f, 22f)
        .close()
        .moveTo(12f, 8f)
        .lineTo(12f, 12f)
        .moveTo(12f, 16f)
        .lineTo(12.01f, 16f)
        .nodes,
    stroke = SolidColor(Color.White), strokeLineWidth = 2f,
    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
).build()

// ── Вспомогательные цвета ──
private val ModalGradientTop = Color(0xFF0A0D0B)
/**
 * Bottom stop of the sheet's vertical gradient, paired with ModalGradientTop and clipped to the
 * same 32 dp rounded shape as the shadow and both borders.
 */
private val ModalGradientBottom = Color(0xFF050806)
/**
 * Fill of the 40 dp circle behind the header icon. It is painted after the radial glow, so the
 * glow stays visible only outside the circle.
 */
private val IconBg = Color(0xFF020503)
/**
 * Public grey shared by paragraph text, list-item text and the close icon tint.
 */
val Zinc400Local = Color(0xFFA1A1AA)
/**
 * Public grey used for both the scroll hint's label and its chevron.
 */
val Zinc500Local = Color(0xFF71717A)

/**
 * The composable never changes visible itself, so onClose must lead the caller to pass false, or
 * the sheet stays on screen.
 */
@Composable
fun PrivacyPolicyModal(visible: Boolean, onClose: () -> Unit) {
    // Анимации появления и скрытия
    val transitionState = remember { MutableTransitionState(false) }
    // Assigned on every composition. Because the state is remembered with false, the first time
    // visible is true the sheet still animates in from hidden rather than appearing at once.
    transitionState.targetState = visible

    // One transition drives all four floats below, so they start together. Each picks its spec
    // from targetState, which is true while opening and false while closing.
    val transition = updateTransition(transitionState, label = "ModalTransition")

    // Backdrop opacity factor, 400 ms in and 300 ms out. The backdrop multiplies it by 0.8, so it
    // never passes 80 percent black; halfway in, at 0.5, the black sits at 0.4 alpha.
    val overlayAlpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) tween(400, easing = FastOutSlowInEasing) // ease-out
            else tween(300, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)) // ease-in
        }, label = "OverlayAlpha"
    ) { if (it) 1f else 0f }

    // Applied with .dp, so this is a dp distance. The sheet starts 600 dp below its resting place,
    // rises to 0 on open and drops back to 600 on close.
    val modalOffsetY by transition.animateFloat(
        transitionSpec = {
            if (targetState) tween(400, easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)) // bouncy ease-out
            else tween(300, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f))
        }, label = "ModalOffsetY"
    ) { if (it) 0f else 600f }

    // Grows from 0.95 to 1 with the same durations and easing as the offset, so the slide and the
    // growth finish together.
    val modalScale by transition.animateFloat(
        transitionSpec = {
            if (targetState) tween(400, easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f))
            else tween(300, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f))
        }, label = "ModalScale"
    ) { if (it) 1f else 0.95f }

    // The sheet fades faster than the backdrop: 250 ms in and 200 ms out. On close the sheet is
    // clear after 200 ms. The block below still stays composed until the backdrop alpha also
    // reaches 0 at 300 ms, because it renders while either value is above zero.
    val modalAlpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) tween(250, easing = FastOutSlowInEasing)
            else tween(200, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f))
        }, label = "ModalAlpha"
    ) { if (it) 1f else 0f }

    // Ничего не рендерим, когда fade-out завершён
    if (overlayAlpha > 0f || modalAlpha > 0f) {
        // ── Оверлей ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = overlayAlpha * 0.8f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose
                )
        )

        // ── Контейнер модалки ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 64.dp, end = 16.dp, bottom = 24.dp),
            contentAlignment = Alignment.Center
        ) {

            // ── Тело Модального Окна ──
            Box(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .offset(y = modalOffsetY.dp)
                    .scale(modalScale)
                    .alpha(modalAlpha)
                    .fillMaxSize()
                    .shadow(
                        elevation = 30.dp,
                        shape = RoundedCornerShape(32.dp),
                        ambientColor = Color.Black,
                        spotColor = Color.Black
                    )
                    .background(
                        Brush.verticalGradient(listOf(ModalGradientTop, ModalGradientBottom)),
                        RoundedCornerShape(32.dp)
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(32.dp))
                    .border(
                        1.dp,
                        Brush.verticalGradient(
                            colorStops = arrayOf(
                                0f to NeonEmerald.copy(alpha = 0.15f), // подсветка верхней кромки
                                0.05f to Color.Transparent
                            )
                        ),
                        RoundedCornerShape(32.dp)
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {} // поглощает клики, чтобы не закрыть случайно при нажатии на модал
                    )
            ) {

                // ── Мятное свечение сверху модального окна ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .align(Alignment.TopCenter)
                        .drawBehind {
                            // Radial glow centred on the midpoint of the top edge, with a radius
                            // of 60 percent of the width. On a 400 px wide sheet it reaches 240
                            // px. Only the half below the centre lies inside this 180 dp rect, so
                            // the glow shows as a half-disc.
                            drawRect(
                                brush = Brush.radialGradient(
                                    colors = listOf(NeonEmerald.copy(alpha = 0.12f), Color.Transparent),
                                    center = Offset(size.width / 2, 0f),
                                    radius = size.width * 0.6f
                                )
                            )
                        }
                )

                // Declared after the glow Box, so it draws on top of it. The header keeps its
                // natural height and the scroll block takes the rest through weight(1f).
                Column(modifier = Modifier.fillMaxSize()) {

                    // ── Шапка Модалки ──
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp)
                            .drawBehind {
                                // нижняя граница шапки
                                drawLine(
                                    color = Color.White.copy(alpha = 0.04f),
                                    start = Offset(0f, size.height),
                                    end = Offset(size.width, size.height),
                                    strokeWidth = 1f
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Left group of the header, pushed away from the close button by
                        // SpaceBetween. The parent Row's divider is drawn after its padding, so it
                        // spans only the inner area, inset 20 dp at each side.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Иконка + Свечение
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .drawBehind {
                                        // мятное свечение вокруг иконки
                                        drawCircle(
                                            brush = Brush.radialGradient(
                                                colors = listOf(NeonEmerald.copy(alpha = 0.2f), Color.Transparent),
                                                center = center,
                                                radius = size.width
                                            ),
                                            radius = size.width
                                        )
                                    }
                                    .background(IconBg, CircleShape)
                                    .border(1.dp, NeonEmerald.copy(alpha = 0.2f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // Drawn at 18 dp inside the 40 dp circle and tinted emerald. With
                                // a null contentDescription, accessibility services skip it and
                                // the title text carries the meaning.
                                Icon(
                                    imageVector = LucideShieldAlert,
                                    contentDescription = null,
                                    tint = NeonEmerald,
                                    modifier = Modifier.size(18.dp)
                                )
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            Column {
                                // Negative letter spacing tightens the main title against the
                                // smaller monospace subtitle below it.
                                Text(
                                    text = "Конфиденциальность",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = -0.5.sp
                                )
                                // Uppercase monospace subtitle in emerald at 70 percent alpha,
                                // with wide letter spacing.
                                Text(
                                    text = "ПОЛИТИКА ОБРАБОТКИ ДАННЫХ",
                                    color = NeonEmerald.copy(alpha = 0.7f),
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 1.sp
                                )
                            }
                        }

                        // ── Кнопка Закрытия (X) ──
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color.White.copy(alpha = 0.03f), CircleShape)
                                .border(1.dp, Color.White.copy(alpha = 0.05f), CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(bounded = false, radius = 18.dp),
                                    onClick = onClose
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The only labelled control in the header. The 36 dp box matches the
                            // unbounded ripple radius of 18 dp, so the ripple fills the circle
                            // exactly.
                            Icon(
                                imageVector = LucideX,
                                contentDescription = "Закрыть",
                                tint = Zinc400Local,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }


                    // ── Основной скролл-блок ──
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 8.dp, bottom = 8.dp)
                    ) {
                        // Shared by the scroll modifier, the scrollbar drawing and the hint, so
                        // all three read one position. Its value and maxValue are in pixels.
                        val scrollState = rememberScrollState()
                        // Modifier order matters here. The mask wraps the scrollbar, which wraps
                        // verticalScroll, so both draw at viewport size and the bar also fades at
                        // the ends. The padding after verticalScroll insets only the scrolled
                        // content, which leaves the bar in the outer 16 dp strip.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // отдельный слой нужен для маски DstIn
                                    compositingStrategy = CompositingStrategy.Offscreen
                                }
                                .drawWithContent {
                                    // Content is drawn first, then the gradient is blended with
                                    // DstIn, which keeps destination pixels only as far as the
                                    // gradient is opaque. That means full opacity between 5 and 95
                                    // percent of the height and fading to nothing at the top and
                                    // bottom edges. Without the offscreen layer set above, the
                                    // mask would also erase the sheet background underneath.
                                    drawContent()
                                    // Плавное затухание контента у верхнего и нижнего края
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            colorStops = arrayOf(
                                                0f to Color.Transparent,
                                                0.05f to Color.Black,
                                                0.95f to Color.Black,
                                                1f to Color.Transparent
                                            )
                                        ),
                                        blendMode = BlendMode.DstIn
                                    )
                                }
                                .drawWithContent {
                                    // Content is drawn before the bar so that the bar lies on top.
                                    // Because scrollState is read in the draw phase, scrolling
                                    // redraws the bar.
                                    drawContent()
                                    // ── Кастомная полоска скроллбара ──
                                    val scrollableHeight = scrollState.maxValue + size.height
                                    // The bar appears only when there is something to scroll. With
                                    // maxValue 0 the content fits the viewport and nothing is
                                    // drawn.
                                    if (scrollableHeight > size.height && scrollState.maxValue > 0) {
                                        // Thumb length is the visible share of the total content
                                        // times the viewport. For a 1000 px viewport with maxValue
                                        // 3000, the total is 4000, so the thumb is 250 px.
                                        val scrollbarHeight =
                                            (size.height / scrollableHeight.toFloat()) * size.height
                                        // Distance the thumb can travel; in the example above that
                                        // is 1000 − 250 = 750 px.
                                        val remainingScroll = size.height - scrollbarHeight
                                        // Scroll fraction times the travel. At value 1500 of 3000
                                        // the thumb top sits at 0.5 × 750 = 375 px, and at
                                        // maxValue the thumb ends flush with the bottom.
                                        val scrollbarYOffset =
                                            (scrollState.value / scrollState.maxValue.toFloat()) * remainingScroll

                                        // The thumb is 4 dp wide and starts 8 dp from the right
                                        // edge, leaving a 4 dp gap. A 4 dp corner radius on a 4 dp
                                        // width rounds its ends fully.
                                        drawRoundRect(
                                            color = NeonEmerald.copy(
                                                alpha = 0.2f
                                            ),
                                            topLeft = Offset(
                                                size.width - 8.dp.toPx(),
                                                scrollbarYOffset
                                            ),
                                            size = Size(4.dp.toPx(), scrollbarHeight),
                                            cornerRadius = CornerRadius(4.dp.toPx())
                                        )
                                    }
                                }
                                .verticalScroll(scrollState)
                                .padding(horizontal = 16.dp, vertical = 20.dp)
                        ) {
                            // Вставка секций
                            TosSection(number = "01.", title = "Общие положения") {
                                // Paragraphs within a section are separated by 8 dp. TosSection
                                // already adds 8 dp under the heading.
                                TosParagraph(text = Strings.tosCommonPoint1)
                                Spacer(modifier = Modifier.height(8.dp))
                                TosParagraph(text = Strings.tosCommonPoint2)
                            }
                            // Consecutive sections are separated by 24 dp; the last section is
                            // followed by 40 dp instead.
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "02.", title = "Категории обрабатываемых данных") {
                                TosParagraph(text = Strings.tosDataCategoriesIntro)
                                // Items are read by fixed index, so only the first four entries
                                // are shown. A list shorter than four throws
                                // IndexOutOfBoundsException when this composes.
                                TosListItem(text = Strings.tosDataCategoriesList[0])
                                TosListItem(text = Strings.tosDataCategoriesList[1])
                                TosListItem(text = Strings.tosDataCategoriesList[2])
                                TosListItem(text = Strings.tosDataCategoriesList[3])
                                Spacer(modifier = Modifier.height(8.dp))
                                TosParagraph(text = Strings.tosDataCategoriesConclusion)
                            }
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "03.", title = "Цели обработки персональных данных") {
                                TosParagraph(text = Strings.tosProcessingPurposesIntro)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Fixed indices again: five entries of this list are shown, and it
                                // must hold at least five.
                                TosListItem(text = Strings.tosProcessingPurposesList[0])
                                TosListItem(text = Strings.tosProcessingPurposesList[1])
                                TosListItem(text = Strings.tosProcessingPurposesList[2])
                                TosListItem(text = Strings.tosProcessingPurposesList[3])
                                TosListItem(text = Strings.tosProcessingPurposesList[4])
                            }
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "04.", title = "Правовые основания обработки") {
                                TosParagraph(text = Strings.tosLegalBasesIntro)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Four entries are shown here, so the legal-bases list must hold
                                // at least four.
                                TosListItem(text = Strings.tosLegalBasesList[0])
                                TosListItem(text = Strings.tosLegalBasesList[1])
                                TosListItem(text = Strings.tosLegalBasesList[2])
                                TosListItem(text = Strings.tosLegalBasesList[3])
                            }
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "05.", title = "Передача данных третьим лицам") {
                                TosParagraph(text = Strings.tosThirdPartyTransfersIntro)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Six fixed indices, the most of any section; the third-party list
                                // must hold at least six entries.
                                TosListItem(text = Strings.tosThirdPartyTransfersList[0])
                                TosListItem(text = Strings.tosThirdPartyTransfersList[1])
                                TosListItem(text = Strings.tosThirdPartyTransfersList[2])
                                TosListItem(text = Strings.tosThirdPartyTransfersList[3])
                                TosListItem(text = Strings.tosThirdPartyTransfersList[4])
                                TosListItem(text = Strings.tosThirdPartyTransfersList[5])
                            }
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "06.", title = "Сроки обработки и уничтожение данных") {
                                TosParagraph(text = Strings.tosRetentionIntro)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Only three entries are read from the retention list.
                                TosListItem(text = Strings.tosRetentionList[0])
                                TosListItem(text = Strings.tosRetentionList[1])
                                TosListItem(text = Strings.tosRetentionList[2])
                            }
                            Spacer(modifier = Modifier.height(24.dp))

                            TosSection(number = "07.", title = "Права Пользователя и контакты") {
                                TosParagraph(text = Strings.tosUserRightsIntro)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Five entries are read, then the contact paragraph follows after
                                // an 8 dp gap.
                                TosListItem(text = Strings.tosUserRightsList[0])
                                TosListItem(text = Strings.tosUserRightsList[1])
                                TosListItem(text = Strings.tosUserRightsList[2])
                                TosListItem(text = Strings.tosUserRightsList[3])
                                TosListItem(text = Strings.tosUserRightsList[4])
                                Spacer(modifier = Modifier.height(8.dp))
                                TosParagraph(text = Strings.tosUserRightsContact)
                            }

                            // Leaves 40 dp after the last section, on top of the 20 dp bottom
                            // padding inside the scroll.
                            Spacer(modifier = Modifier.height(40.dp))
                        }


                        // ── Индикатор скролла {ЛИСТАЙТЕ ВНИЗ} ──
                        val showIndicator = scrollState.value <= 60 // скрывается после прокрутки на 60 px

                        // Прыгающая анимация стрелки
                        val infiniteTransition = rememberInfiniteTransition(label = "bounce")
                        // Loops 0 → 6 → 0 dp, 500 ms each way with Reverse, so one full bounce
                        // takes a second. It runs for as long as this block stays composed.
                        val bounceY by infiniteTransition.animateFloat(
                            initialValue = 0f,
                            targetValue = 6f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(500, easing = FastOutSlowInEasing),
                                repeatMode = RepeatMode.Reverse
                            ), label = "Bounce"
                        )

                        // Fades the hint to 0.7 or to 0 with the default spring. showIndicator
                        // reads scrollState.value during composition, so it is recomputed as the
                        // user scrolls, and scrolling back to 60 px or less brings the hint back.
                        val indicatorAlpha by animateFloatAsState(
                            targetValue = if (showIndicator) 0.7f else 0f,
                            label = "IndicatorAlpha"
                        )

                        // A sibling of the scrolling Column inside the Box, so it stays fixed at
                        // the bottom and lies outside the fade mask. The −8 dp offset lifts it off
                        // the bottom edge.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(y = (-8).dp)
                                .alpha(indicatorAlpha),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "ЛИСТАЙТЕ ВНИЗ",
                                color = Zinc500Local,
                                fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // The offset sits on the icon, not the Column, so only the chevron
                            // bounces. Because it comes after size, it moves the drawing without
                            // changing the layout slot.
                            Icon(
                                imageVector = LucideChevronDown,
                                contentDescription = null,
                                tint = Zinc500Local,
                                modifier = Modifier
                                    .size(14.dp)
                                    .offset(y = bounceY.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── Subcomponents модалки ──

@Composable
fun TosSection(number: String, title: String, content: @Composable () -> Unit) {
    // Heading row, an 8 dp gap, then the caller's content. Content runs inside this Column, so the
    // paragraphs and list items it emits stack vertically.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Section number in emerald monospace at 12 sp, set against the larger white title.
            Text(
                text = number,
                color = NeonEmerald,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Invoked last, so every child the caller emits appears below the heading and the 8 dp
        // gap.
        content()
    }
}

@Composable
fun TosParagraph(text: String) {
    // Same colour, 13 sp size and 20 sp line height as the list-item text, so paragraphs and
    // bullets read as one block.
    Text(
        text = text,
        color = Zinc400Local, // text-zinc-400
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
}

@Composable
fun TosListItem(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        // Marker dot. The 8 dp top padding plus half of the 4 dp dot puts its centre 10 dp down,
        // which matches the middle of the first 20 sp line at default font scale, so the dot lines
        // up with the first line of wrapped text.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .size(4.dp)
                .background(NeonEmerald, CircleShape)
                .drawBehind { // свечение маркера
                    // The glow radius is 6 raw pixels, centred on the dot. Because this modifier
                    // comes after background, the glow is drawn over the dot's fill.
                    drawCircle(NeonEmerald.copy(alpha = 0.5f), radius = 6f)
                }
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The Row aligns to Top, so when this text wraps onto several lines the marker stays
        // beside the first line.
        Text(
            text = text,
            color = Zinc400Local,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}
