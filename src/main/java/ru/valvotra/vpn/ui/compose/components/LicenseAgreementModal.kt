/*
 * Presents the license agreement in two forms: a TosModalSpec value that pairs a title with
 * content built from two section lambdas, and an animated full-screen modal driven by a visible
 * flag. The modal keeps a transition state whose target follows visible. Four animations derived
 * from that one transition fade a dimming overlay and slide, scale and fade the card. The tree
 * stays composed until both alphas reach zero, so the exit animation can finish. The backdrop and
 * the close button only call onClose, and the caller must then pass visible = false. Inside the
 * card, a scrolling text column is faded at its edges by a blend mask, draws its own scrollbar
 * from the scroll state, and shows a bouncing hint that fades once the user scrolls.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.NeonEmerald

/** Раздел 1: стороны и термины соглашения. */
private val licenseSection1: @Composable () -> Unit = {
    TosParagraph(
        "1.1. Настоящий документ является публичной офертой в соответствии " +
            "со ст. 437 Гражданского кодекса РФ.",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.2. Лицензиар — Индивидуальный предприниматель Иванов Иван " +
            "Иванович, ИНН 000000000000.",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.3. Лицензиат — любое физическое лицо, акцептовавшее настоящую " +
            "Оферту путем внесения оплаты (ст. 438 ГК РФ).",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.4. Программное обеспечение (ПО) — программа для ЭВМ (VPN-клиент / " +
            "Telegram-бот), исключительные права на которую принадлежат Лицензиару.",
    )
}

/** Раздел 2: условия и срок лицензии. */
private val licenseSection2: @Composable () -> Unit = {
    TosParagraph(
        "2.1. Лицензиар предоставляет Лицензиату право использования ПО на условиях " +
            "простой (неисключительной) лицензии в пределах функциональных " +
            "возможностей ПО (ст. 1235 ГК РФ).",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "2.2. Лицензия предоставляется на срок, соответствующий выбранному и " +
            "оплаченному Лицензиатом Тарифу (Подписке).",
    )
}

/** Заголовок и содержимое документа для окна условий. */
class TosModalSpec(val title: String, val content: @Composable () -> Unit)

/** Лицензионное соглашение. */
val LicenseAgreementModal: TosModalSpec = TosModalSpec(
    title = "Лицензионное соглашение",
    content = @Composable {
        /**
         * The two section lambdas are invoked in order and emit straight into whatever layout
         * hosts this content. Inside a Column, section 1 therefore appears above section 2, and
         * any spacing between them is up to the host.
         */
        licenseSection1()
        licenseSection2()
    },
)

/**
 * These two colours form the card's vertical background gradient, from top to bottom.
 */
private val ModalGradientTop = Color(0xFF0A0D0B)
private val ModalGradientBottom = Color(0xFF050806)
/**
 * This colour fills the circle behind the document icon in the header.
 */
private val IconBg = Color(0xFF020503)

/**
 * This function shares its name with the TosModalSpec property above, which Kotlin allows. A bare
 * reference resolves to the spec, while a call with visible and onClose resolves to this
 * composable. It does not read the spec, so its header title and body are defined separately
 * below.
 */
@Composable
fun LicenseAgreementModal(
    visible: Boolean,
    onClose: () -> Unit,
) {
    // The state is remembered with an initial value of false. As a result, a first composition
    // with visible = true animates in from the hidden state instead of appearing at once.
    val state = remember { MutableTransitionState(false) }
    // The target is reassigned on every recomposition. This is a no-op while visible is unchanged
    // and starts the transition when it flips.
    state.targetState = visible

    // All four animated values below come from this single transition. They share its current and
    // target state, so enter and exit always run together.
    val transition = updateTransition(state, label = "LicenseModalTransition")

    // The overlay progress goes from 0 to 1 over 300 ms and is multiplied by 0.8 in the background
    // colour. Fully shown, the backdrop is therefore 80% black.
    val overlayAlpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300) },
        label = "OverlayAlpha",
    ) { if (it) 1f else 0f }

    // The value is used directly as dp in offset. A hidden card sits 600 dp below its resting
    // place and slides up to 0 as it appears.
    val modalOffsetY by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300) },
        label = "ModalOffsetY",
    ) { if (it) 0f else 600f }

    // The card grows from 95% to full size while entering and shrinks back while leaving.
    val modalScale by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300) },
        label = "ModalScale",
    ) { if (it) 1f else 0.95f }

    // The card alpha animates from 0 to 1 with the same 300 ms tween as the overlay, so the two
    // normally reach zero on the same frame.
    val modalAlpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 300) },
        label = "ModalAlpha",
    ) { if (it) 1f else 0f }

    // The overlay and card stay composed while either alpha is above zero, which lets the exit
    // animation play after visible turns false. Once both are zero nothing is emitted, so the
    // full-screen overlay and its click handler no longer sit over the screen catching taps.
    if (overlayAlpha > 0f || modalAlpha > 0f) {
        // Overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.8f * overlayAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
        )

        // Modal container
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 64.dp, bottom = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One shape is reused for the shadow, the background and both borders, so all of them
            // share the same 32 dp corners.
            val modalShape = RoundedCornerShape(32.dp)
            // The card is capped at 480 dp wide. The offset, scale and alpha come before the
            // shadow and background, so they move and fade the whole card, shadow included. The
            // second border is emerald only in the top 5% of the height, then transparent. The
            // empty clickable consumes taps inside the card, so they are not passed to the overlay
            // behind it, which would call onClose.
            Box(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .offset(y = modalOffsetY.dp)
                    .scale(modalScale)
                    .alpha(modalAlpha)
                    .fillMaxSize()
                    .shadow(
                        elevation = 30.dp,
                        shape = modalShape,
                        ambientColor = Color.Black,
                        spotColor = Color.Black,
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(ModalGradientTop, ModalGradientBottom),
                        ),
                        shape = modalShape,
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.08f), modalShape)
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(
                            0f to NeonEmerald.copy(alpha = 0.15f),
                            0.05f to Color.Transparent,
                        ),
                        shape = modalShape,
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Radial glow сверху
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(180.dp)
                        .drawBehind {
                            // The glow is a radial gradient centred on the middle of the top edge
                            // with a radius of 60% of the width. For a card 400 px wide, the
                            // radius is 240 px, and only the lower half of that circle falls
                            // inside the 180 dp strip.
                            drawRect(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        NeonEmerald.copy(alpha = 0.12f),
                                        Color.Transparent,
                                    ),
                                    center = Offset(size.width / 2f, 0f),
                                    radius = size.width * 0.6f,
                                ),
                            )
                        },
                )

                // Контент
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Header
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp)
                            .drawBehind {
                                // This draws a 1 px line along the header's bottom edge as a
                                // divider. strokeWidth is in pixels here, not dp.
                                drawLine(
                                    color = Color.White.copy(alpha = 0.04f),
                                    start = Offset(0f, size.height),
                                    end = Offset(size.width, size.height),
                                    strokeWidth = 1f,
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This groups the icon circle and the two title lines on the left, while
                        // SpaceBetween in the parent pushes the close button to the right edge.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // drawBehind runs before background in the chain, so the halo is
                            // painted beneath the dark circle. Its radius equals the full 40 dp
                            // width, twice the circle's own radius, so the glow spreads about 20
                            // dp past the box on every side because drawBehind is not clipped.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .drawBehind {
                                        drawCircle(
                                            brush = Brush.radialGradient(
                                                colors = listOf(
                                                    NeonEmerald.copy(alpha = 0.2f),
                                                    Color.Transparent,
                                                ),
                                                center = center,
                                                radius = size.width,
                                            ),
                                            radius = size.width,
                                        )
                                    }
                                    .background(IconBg, CircleShape)
                                    .border(1.dp, NeonEmerald.copy(alpha = 0.2f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The document icon is decorative and has no content description.
                                // It is tinted in the accent colour to match the circle's border.
                                Icon(
                                    imageVector = Icons.Outlined.Description,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = NeonEmerald,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column {
                                // The heading is a literal string here, separate from the spec's
                                // title. Editing one does not change the other.
                                Text(
                                    text = "Лицензионное соглашение",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = (-0.5).sp,
                                )
                                // This is a small monospace caption in the accent colour at 70%
                                // alpha, placed under the heading.
                                Text(
                                    text = "ПУБЛИЧНАЯ ОФЕРТА",
                                    color = NeonEmerald.copy(alpha = 0.7f),
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 1.sp,
                                )
                            }
                        }

                        // The ripple is unbounded with an 18 dp radius, half of the 36 dp size, so
                        // the ripple circle matches the round button. Tapping it calls the same
                        // onClose as the backdrop.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color.White.copy(alpha = 0.03f), CircleShape)
                                .border(1.dp, Color.White.copy(alpha = 0.05f), CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(bounded = false, radius = 18.dp),
                                    onClick = onClose,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This is the only labelled control in the header, so screen readers
                            // announce the close action.
                            Icon(
                                imageVector = LucideX,
                                contentDescription = "Закрыть",
                                modifier = Modifier.size(18.dp),
                                tint = Zinc400Local,
                            )
                        }
                    }

                    // Scrollable content
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 8.dp, bottom = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The scroll state is created at the Box level, so both the text column
                        // and the bottom hint below can read the same scroll position.
                        val scrollState = rememberScrollState()
                        // The modifier order matters. The graphics layer isolates the column into
                        // its own offscreen buffer. The mask runs next, and its drawContent
                        // already includes the scrollbar drawn by the following modifier, so the
                        // scrollbar fades at the edges too. Both draw modifiers sit before
                        // verticalScroll, so they paint in fixed viewport coordinates and are not
                        // shifted by scrolling.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // Offscreen compositing is required for the DstIn mask below.
                                    // Without it, the blend would also cut into the card pixels
                                    // already drawn behind the column instead of only this
                                    // column's own pixels.
                                    compositingStrategy = CompositingStrategy.Offscreen
                                }
                                .drawWithContent {
                                    // DstIn keeps the drawn content only where the gradient is
                                    // opaque. Content is fully visible from 5% to 95% of the
                                    // height and fades to nothing at both ends. In a 500 px
                                    // viewport, that means 25 px fade bands at the top and the
                                    // bottom.
                                    drawContent()
                                    // Градиентная маска для fade top/bottom
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            0f to Color.Transparent,
                                            0.05f to Color.Black,
                                            0.95f to Color.Black,
                                            1f to Color.Transparent,
                                        ),
                                        blendMode = BlendMode.DstIn,
                                    )
                                }
                                .drawWithContent {
                                    // The thumb is drawn after the content, so it sits over the
                                    // text.
                                    drawContent()
                                    // Кастомный скроллбар
                                    val totalHeight = scrollState.maxValue.toFloat() + size.height
                                    // The bar appears only when the content overflows. The
                                    // maxValue > 0 check also keeps the division below from
                                    // dividing by zero.
                                    if (totalHeight > size.height && scrollState.maxValue > 0) {
                                        // The thumb's share of the track equals the visible share
                                        // of the content. In the example, 500 / 1500 × 500 ≈ 166.7
                                        // px.
                                        val indicatorHeight = (size.height / totalHeight) * size.height
                                        // This is the scroll progress from 0 to 1. A value of 500
                                        // out of a maxValue of 1000 gives 0.5.
                                        val scrollPercent = scrollState.value.toFloat() / scrollState.maxValue.toFloat()
                                        // The thumb travels only across the free part of the
                                        // track. In the example, (500 − 166.7) × 0.5 ≈ 166.7 px
                                        // from the top, which puts the thumb's bottom at the track
                                        // end when progress is 1.
                                        val indicatorOffset = (size.height - indicatorHeight) * scrollPercent
                                        // The thumb is a 4 dp wide rounded bar that starts 8 dp in
                                        // from the right edge, which leaves a 4 dp gap to the
                                        // edge.
                                        drawRoundRect(
                                            color = NeonEmerald.copy(alpha = 0.2f),
                                            topLeft = Offset(size.width - 8.dp.toPx(), indicatorOffset),
                                            size = Size(4.dp.toPx(), indicatorHeight),
                                            cornerRadius = CornerRadius(4.dp.toPx()),
                                        )
                                    }
                                }
                                .verticalScroll(scrollState)
                                .padding(horizontal = 16.dp, vertical = 20.dp),
                        ) {
                            // Each TosSection receives a number, a heading and its paragraphs as
                            // content. Consecutive sections are separated by 24 dp spacers.
                            TosSection("01.", "Общие положения") {
                                TosParagraph("Настоящее лицензионное соглашение (Оферта) является публичным предложением разработчика Example Client (далее по тексту — «Правообладатель», «Лицензиар») заключить договор о предоставлении неисключительной лицензии на использование программного обеспечения Example Client (далее — «ПО») на изложенных ниже условиях.")
                                TosParagraph("Полным и безоговорочным принятием (акцептом) условий настоящей оферты считается факт оплаты тарифного плана, скачивания и/или установки ПО на мобильное или иное устройство, а также последующее его использование. Лицо, осуществившее установку и/или использование ПО (далее — «Пользователь», «Лицензиат»), признает наличие у него законных полномочий принимать решения о присоединении к настоящей Оферте.")
                            }
                            Spacer(Modifier.height(24.dp))
                            TosSection("02.", "Предмет соглашения") {
                                TosParagraph("Правообладатель предоставляет Пользователю ПРАВО ИСПОЛЬЗОВАНИЯ (лицензию) на исходный код программы на условиях simple (non-exclusive) license — право пользования без права перепродажи или перелицензирования.")
                                TosParagraph("Лицензия предоставляется одновременно на следующие устройства (в рамках одного аккаунта): мобильные устройства (смартфоны), планшеты, смарт-телевизоры, маршрутизаторы, роутеры, CPE-оборудование и иные устройства с поддержкой ядра Linux.")
                                TosParagraph("Количество одновременных подключений, срок действия каждого шаблона (тарифа) и доступный диапазон суммарного трафика на одного Пользователя определяются формой конкретного заказа (выбранным пакетом).")
                            }
                            Spacer(Modifier.height(24.dp))
                            TosSection("03.", "Порядок расчетов и условия возврата") {
                                TosParagraph("Предоставление доступа к выбранному тарифу (пакету) осуществляется после получения Правообладателем 100% абонентской платы в соответствии с прайс-листом, опубликованным на сайте licensor.example.")
                                TosParagraph("Возврат денежных средств возможен в первые 10 (десять) календарных дней с момента первого платежа и до активации доступа в Rusnet. Последующее требование вернуть деньги не удовлетворяется.")
                                TosParagraph("Во избежание претензий по способам «самоаннулирования» (удаление, сброс, предоставление анкетных данных по доставке), Правообладатель будет удалять аккаунт только под юридикой лицензионного соглашения (с учетом упомянутых положений): мы лишены возможности отказать Пользователю в удалении аккаунта, но любой Пользователь Example Client понимает условия клуба абитуриентов Example Client. Факт оплаты выбранного тарифа с возможностью подключить Example Client и возможностью досрочного отказа от подключения за первые 10 дней как раз и составляют фундамент, на котором стоит здание серьезного участника рынка.")
                                TosParagraph("Неоплата выбранного тарифа в рамках срока, указанного на странице оплаты (в лицевом счете Microsoft), влечет автоматическое расторжение (не становление) настоящей оферты без возможности допуска до пользования ПО.")
                            }
                            Spacer(Modifier.height(24.dp))
                            TosSection("04.", "Ограничение ответственности и Форс-мажор") {
                                TosParagraph("Example Client создан в образовательных целях для анализа сетевой изоляции (Rusnet Analysis). Пользователь обязан самостоятельно соблюдать законодательство РФ и своей страны пребывания.")
                                TosParagraph("Лицензиар не несет ответственности:")
                                // The sub-list is indented 12 dp under its lead-in paragraph, with
                                // 6 dp between items.
                                Column(
                                    modifier = Modifier.padding(start = 12.dp, top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Each item places an accent-coloured letter marker beside
                                    // grey text in the same row. A long item wraps within the
                                    // text's remaining width while the marker stays at the top
                                    // left.
                                    Row {
                                        Text("а) ", color = NeonEmerald, fontSize = 13.sp)
                                        Text("За доступность сторонних DNS/сервисов.", color = Zinc400Local, fontSize = 13.sp, lineHeight = 20.sp)
                                    }
                                    Row {
                                        Text("б) ", color = NeonEmerald, fontSize = 13.sp)
                                        Text("За действия провайдеров или блокировки на уровне АТС (DPI).", color = Zinc400Local, fontSize = 13.sp, lineHeight = 20.sp)
                                    }
                                    Row {
                                        Text("в) ", color = NeonEmerald, fontSize = 13.sp)
                                        Text("За убытки, связанные с недоступностью ПО по причине обновлений.", color = Zinc400Local, fontSize = 13.sp, lineHeight = 20.sp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(24.dp))
                            TosSection("05.", "Реквизиты Лицензиара") {
                                TosParagraph("Наименование: Правообладатель (Microsoft Partner Agreement).")
                                TosParagraph("Контактный почтовый адрес: 000000, г. Примерск, а/я 0.")
                                TosParagraph("Адрес электронной почты: support@licensor.example.")
                                TosParagraph("Интернет-сайт для разрешения жалоб: https://licensor.example/store")
                            }
                            // This 40 dp trailing space lets the last lines scroll up out of the
                            // faded bottom band and clear the hint overlaid at the bottom.
                            Spacer(Modifier.height(40.dp))
                        }

                        // Bounce indicator внизу
                        val infiniteTransition = rememberInfiniteTransition(label = "bounce")
                        // The offset goes from 0 to 6 and back, 500 ms each way, which makes a
                        // one-second bounce. It runs for as long as the modal is composed, even
                        // while the hint is faded out.
                        val bounceOffset by infiniteTransition.animateFloat(
                            initialValue = 0f,
                            targetValue = 6f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(durationMillis = 500, easing = FastOutSlowInEasing),
                                repeatMode = RepeatMode.Reverse,
                            ),
                            label = "Bounce",
                        )
                        // The hint stays at 70% alpha until the scroll position passes 60 px, then
                        // fades out. Scrolling back to 60 px or less brings it back.
                        val indicatorAlpha by animateFloatAsState(
                            targetValue = if (scrollState.value > 60) 0f else 0.7f,
                            label = "IndicatorAlpha",
                        )
                        // The hint is declared after the scrolling column in the same Box, so it
                        // draws on top of the text. It is pinned to the bottom centre and lifted 8
                        // dp.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(y = (-8).dp)
                                .alpha(indicatorAlpha),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = "ЛИСТАЙТЕ ВНИЗ",
                                color = Zinc500Local,
                                fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Only the chevron receives the bounce offset, so the caption above it
                            // stays still while the arrow moves up to 6 dp down and back.
                            Icon(
                                imageVector = LucideChevronDown,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(14.dp)
                                    .offset(y = bounceOffset.dp),
                                tint = Zinc500Local,
                            )
                        }
                    }
                }
            }
        }
    }
}
