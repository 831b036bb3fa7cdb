/*
 * Renders a dismissible floating banner driven by a BannerConfig, and derives its colors, icon,
 * tap targets and accessibility actions from the banner type, url, button text and never-ask flag.
 * AppBanner builds the animated card and passes the palette chosen by paletteFor into BannerIcon
 * and CtaChip. The card's body tap and the chip both report through the same onTap, so the caller
 * handles them alike. An upward drag and the accessibility hide action both report through
 * onSwipe. The glyph builders cache their vectors per tint, so recomposition reuses the same
 * ImageVector until the palette color changes.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.promo.BannerType
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.textTertiary
import ru.valvotra.vpn.ui.compose.theme.warningAmber

/**
 * Floating top banner: a tinted card with a blurred glow behind it,
 * a leading icon tile, title and subtitle, an optional "never show" link
 * and an optional CTA chip.
 *
 * Gestures & flows:
 *  - Tap (body): promo banners and banners with a url are tappable and
 *    call [onTap].
 *  - Swipe up (vertical drag): calls [onSwipe] once the drag passes 48dp.
 *  - "Больше не показывать": shown when the banner allows it, calls [onNeverAsk].
 *
 * Palettes key off [BannerType]: PROMO = brand, IMPORTANT = warning amber.
 *
 * Renders nothing when [visible] is false. Presentation-only.
 */
@Composable
fun AppBanner(
    banner: BannerConfig,
    visible: Boolean,
    onTap: () -> Unit,
    onSwipe: () -> Unit,
    onNeverAsk: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One remembered curve that starts fast and settles slowly, shared by both tweens so the slide
    // and the fade move in step over the same 500ms.
    val easing = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }
    val fadeSpec = remember { tween<Float>(durationMillis = 500, easing = easing) }
    val slideSpec = remember { tween<IntOffset>(durationMillis = 500, easing = easing) }
    // Density turns the fixed dp distances below into pixels; both derived values are keyed on it
    // so they are recomputed if density changes.
    val density = LocalDensity.current
    // Hidden offset pushes the banner fully above its resting place.
    val hiddenOffsetPx = remember(density) { -with(density) { 120.dp.roundToPx() } }
    // Kept as an unrounded Float because it is compared against summed drag deltas; at density
    // 2.75 it is 132f.
    val swipeThresholdPx = remember(density) { with(density) { 48.dp.toPx() } }
    // Recomputed only when the type changes, so title or url updates reuse the same palette
    // object.
    val palette = remember(banner.type) { paletteFor(banner.type) }
    // CTA chip: hidden for important banners without a link to handle;
    // promo always shows it when it has a label.
    val showChip = banner.buttonText.isNotBlank() &&
        (banner.type == BannerType.PROMO || banner.url != null)
    // Matches the chip's link condition without the label check, so whenever the chip shows, the
    // card body is tappable too; an IMPORTANT banner with a null url gets neither.
    val cardClickable = banner.type == BannerType.PROMO || banner.url != null

    // The slide lambdas ignore the measured height and return the fixed negative offset, so enter
    // starts and exit ends 120dp above the resting place whatever the card's height; at density 3
    // that is -360px.
    AnimatedVisibility(
        visible = visible,
        // Positioned near the top, below the status bar, with side margins
        // and a maximum width.
        modifier = modifier
            .padding(top = 60.dp)
            .padding(horizontal = 24.dp)
            .widthIn(max = 400.dp),
        enter = slideInVertically(slideSpec) { _ ->
            hiddenOffsetPx
        } + fadeIn(fadeSpec),
        exit = slideOutVertically(slideSpec) { _ ->
            hiddenOffsetPx
        } + fadeOut(fadeSpec),
    ) {
        // The glow box comes first so it draws behind the card, and matchParentSize lets the card
        // alone decide the size of both.
        Box {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .blur(20.dp)
                    .background(
                        palette.glow,
                        RoundedCornerShape(20.dp),
                    ),
            )

            // Surface root: shadow -> clip -> background + border.
            val layeredModifier = Modifier
                .shadow(
                    elevation = 40.dp,
                    shape = RoundedCornerShape(20.dp),
                    clip = false,
                    ambientColor = Color.Black,
                    spotColor = Color.Black.copy(alpha = 0.8f),
                )
                .clip(RoundedCornerShape(20.dp))
                .background(
                    palette.cardBg,
                    RoundedCornerShape(20.dp),
                )
                .border(
                    width = 1.dp,
                    color = palette.cardBorder,
                    shape = RoundedCornerShape(20.dp),
                )

            // Vertical gesture: swipe up dismisses. Keyed on id and campaign id so a
            // different campaign resets cleanly. Detector accumulates dragY.
            val gestureModifier = layeredModifier.pointerInput(banner.id, banner.campaignId) {
                // Local to this pointerInput block, so it restarts when the block is relaunched
                // for a new id or campaign id, and it is also zeroed at the start of each drag.
                var dragY = 0f
                // Upward movement gives negative deltas, so a drag summing to -150px passes a
                // 132px threshold while -100px does nothing; the check runs only at drag end, and
                // no cancel handler is given, so a cancelled drag never dismisses.
                detectVerticalDragGestures(
                    onDragStart = { dragY = 0f },
                    onVerticalDrag = { change, delta ->
                        dragY += delta
                        change.consume()
                    },
                    onDragEnd = {
                        if (dragY < -swipeThresholdPx) {
                            onSwipe()
                        }
                    },
                )
            }

            // Promo banners and banners with a url are tappable as a whole.
            val tappableModifier = if (cardClickable) {
                // Gives the click action a spoken label even when the banner has no button text,
                // using a fixed fallback word.
                val tapLabel = banner.buttonText.ifBlank { "Открыть" }
                Modifier.clickable(
                    onClickLabel = tapLabel,
                    onClick = onTap,
                )
            } else {
                // A plain Modifier adds nothing to the chain, so non-tappable banners keep the
                // gesture and semantics but no click handling.
                Modifier
            }

            // Surface chrome + padding. 14dp padding + 14dp gap between groups.
            val rootModifier = gestureModifier
                .then(tappableModifier)
                .semantics {
                    // Title and subtitle are read as one description, and the custom action calls
                    // onSwipe and returns true, so screen-reader users can dismiss without
                    // dragging.
                    contentDescription = "${banner.title}. ${banner.subtitle}"
                    customActions = listOf(
                        CustomAccessibilityAction("Скрыть баннер", { onSwipe(); true })
                    )
                }
                .padding(14.dp)

            // Padding is applied last in rootModifier, so the clip, background, border, drag and
            // click areas all cover the padded edge, not just the content.
            Box(modifier = rootModifier) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and chip take their natural width while the text column takes
                    // weight 1f, so long text shrinks the column rather than pushing the chip out.
                    BannerIcon(banner.type, palette)

                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The title is limited to one line with an ellipsis, keeping the card
                        // height driven mainly by the subtitle.
                        Text(
                            text = banner.title,
                            modifier = Modifier.padding(bottom = 2.dp),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // No overflow is set, so a subtitle longer than two lines is cut off
                        // without an ellipsis.
                        Text(
                            text = banner.subtitle,
                            color = palette.subtitle,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 13.sp,
                            maxLines = 2,
                        )
                        // The link is only composed when allowed, so hidden banners add no extra
                        // row height or touch target.
                        if (banner.allowNeverAsk) {
                            // minHeight gives a 48dp touch target, wrapContentHeight centers the
                            // small text inside it, and the 8dp clip keeps the press ripple
                            // rounded; the clickable sits above the inner padding so the whole
                            // target responds.
                            Text(
                                text = "Больше не показывать",
                                modifier = Modifier
                                    .padding(top = 2.dp)
                                    .sizeIn(minHeight = 48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(
                                        onClickLabel = "Больше не показывать",
                                        onClick = onNeverAsk,
                                    )
                                    .wrapContentHeight(Alignment.CenterVertically)
                                    .padding(vertical = 4.dp)
                                    .semantics {
                                        // Marks the text as a button for accessibility, since a
                                        // clickable Text alone carries no role.
                                        role = Role.Button
                                    },
                                color = textTertiary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }

                    // The chip sits inside the tappable card, but either tap ends in the same
                    // onTap.
                    if (showChip) {
                        CtaChip(
                            text = banner.buttonText,
                            palette = palette,
                            onClick = onTap,
                        )
                    }
                }
            }
        }
    }
}

// ── CTA chip ─────────────────────────────────────────────────────────────────

@Composable
private fun CtaChip(
    text: String,
    palette: BannerPalette,
    onClick: () -> Unit,
) {
    // Clipping before clickable confines the ripple to the 12dp shape, and padding after clickable
    // makes the whole chip, padding included, the touch area.
    val chipModifier = Modifier
        .clip(RoundedCornerShape(12.dp))
        .background(palette.chipBg, RoundedCornerShape(12.dp))
        .border(1.dp, palette.chipBorder, RoundedCornerShape(12.dp))
        .clickable(
            onClickLabel = text,
            onClick = onClick,
        )
        .semantics { role = Role.Button }
        .padding(horizontal = 12.dp, vertical = 7.dp)

    // The chip wraps its text, so its width follows the button label.
    Box(modifier = chipModifier) {
        Text(
            text = text,
            color = palette.chipText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Leading icon tile ────────────────────────────────────────────────────────

/**
 * 40dp rounded-14dp tile with a solid background and a 1dp border,
 * holding an 18dp tinted glyph over an 8dp-blurred copy of itself.
 */
@Composable
private fun BannerIcon(type: BannerType, palette: BannerPalette) {
    // The when has no else branch, so it compiles only while PROMO and IMPORTANT cover every
    // BannerType.
    val iconVector = when (type) {
        BannerType.PROMO -> createSendIcon(palette.iconTint)
        BannerType.IMPORTANT -> createTriangleAlertIcon(palette.iconTint)
    }
    // Icon and tile both use the same palette, so the glyph tint and tile colors always belong to
    // one banner type.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(
                palette.iconBg,
                RoundedCornerShape(14.dp),
            )
            .border(
                width = 1.dp,
                color = palette.iconBorder,
                shape = RoundedCornerShape(14.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Icon + tinted blur underlay (same-position blurred glyph).
        Box {
            // The blurred copy is placed first so it draws underneath the sharp glyph at the same
            // size and position, forming a soft halo at 0.8 alpha.
            Icon(
                imageVector = iconVector,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .blur(8.dp),
                tint = palette.iconTint.copy(alpha = 0.8f),
            )
            // The sharp glyph is drawn last at full tint so it stays crisp over the halo.
            Icon(
                imageVector = iconVector,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.iconTint,
            )
        }
    }
}

// ── Type-driven palette ──────────────────────────────────────────────────────

private fun paletteFor(type: BannerType): BannerPalette = when (type) {
    // Both palettes follow one scheme: the base color at 0.08 alpha for the card, 0.1 and 0.2 for
    // the icon tile, 0.12 and 0.25 for the chip, with the card border and glow as fixed opaque
    // colors rather than theme tokens.
    BannerType.PROMO -> BannerPalette(
        cardBg = brand.copy(alpha = 0.08f),
        cardBorder = Color(0xFF08140E),
        glow = Color(0xFF122E23),
        iconBg = brand.copy(alpha = 0.1f),
        iconBorder = brand.copy(alpha = 0.2f),
        iconTint = brand,
        subtitle = Color(0xFF6EE7B7).copy(alpha = 0.8f),
        chipBg = brand.copy(alpha = 0.12f),
        chipBorder = brand.copy(alpha = 0.25f),
        chipText = brand,
    )
    // Mirrors the PROMO entry field for field with the warning color, so any new palette field
    // must be added to both branches.
    BannerType.IMPORTANT -> BannerPalette(
        cardBg = warningAmber.copy(alpha = 0.08f),
        cardBorder = Color(0xFF161006),
        glow = Color(0xFF3A2A0E),
        iconBg = warningAmber.copy(alpha = 0.1f),
        iconBorder = warningAmber.copy(alpha = 0.2f),
        iconTint = warningAmber,
        subtitle = Color(0xFFFCD34D).copy(alpha = 0.8f),
        chipBg = warningAmber.copy(alpha = 0.12f),
        chipBorder = warningAmber.copy(alpha = 0.25f),
        chipText = warningAmber,
    )
}

// ── Inline glyphs (bundle only the icons we use) ─────────────────────────────

/**
 * Paper-plane "send" glyph for promo banners. 24x24 viewport, 2px round stroke.
 */
@Composable
private fun createSendIcon(tint: Color): ImageVector {
    // Built every composition, but only the instance seen on the first call for a given tint is
    // captured by the remembered vector.
    val stroke = SolidColor(tint)
    // Must be composable only because it calls remember; the vector is rebuilt only when the tint
    // changes.
    return remember(tint) {
        // Two stroked paths: a line from the corner at (22,2) to (11,13), and a closed four-point
        // outline from (22,2) through (15,22), (11,13) and (2,9) back to the start.
        ImageVector.Builder(
            name = "Send",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // path: M22 2 11 13
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(22f, 2f),
                    PathNode.LineTo(11f, 13f),
                ),
                stroke = stroke,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // path: M22 2 l-7 20-4-9-9-4z (the closed paper-plane body)
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(22f, 2f),
                    PathNode.LineTo(15f, 22f),
                    PathNode.LineTo(11f, 13f),
                    PathNode.LineTo(2f, 9f),
                    PathNode.Close,
                ),
                stroke = stroke,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }
}

/**
 * Warning triangle glyph for important banners. 24x24, 2px round stroke.
 */
@Composable
private fun createTriangleAlertIcon(tint: Color): ImageVector {
    // As in the send glyph, only the brush from the first composition for a given tint ends up in
    // the cached vector.
    val stroke = SolidColor(tint)
    // Cached per tint, so switching banner type rebuilds the vector once and later recompositions
    // reuse it.
    return remember(tint) {
        // Path steps are mostly relative: from (21.73,18) the line reaches (13.73,4), the arc
        // rounds the apex to (10.25,4), the next line reaches (2.25,18), arcs and a 16-unit run
        // reach (3.98,21), (19.98,21) and (21.71,18), and Close joins back to the start.
        ImageVector.Builder(
            name = "TriangleAlert",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // triangle body + stem + dot
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(21.73f, 18f),
                    PathNode.RelativeLineTo(-8f, -14f),
                    PathNode.RelativeArcTo(2f, 2f, 0f, false, false, -3.48f, 0f),
                    PathNode.RelativeLineTo(-8f, 14f),
                    PathNode.RelativeArcTo(2f, 2f, 0f, false, false, 1.73f, 3f),
                    PathNode.RelativeHorizontalTo(16f),
                    PathNode.RelativeArcTo(2f, 2f, 0f, false, false, 1.73f, -3f),
                    PathNode.Close,
                ),
                stroke = stroke,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // A vertical stem from (12,9) down to (12,13) inside the triangle.
            addPath(
                pathData = listOf(PathNode.MoveTo(12f, 9f), PathNode.RelativeVerticalTo(4f)),
                stroke = stroke,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // A 0.01-unit segment with a round cap and 2-unit stroke renders as a round dot below
            // the stem.
            addPath(
                pathData = listOf(PathNode.MoveTo(12f, 17f), PathNode.RelativeHorizontalTo(0.01f)),
                stroke = stroke,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }
}
