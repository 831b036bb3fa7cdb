/*
 * Draws the rows of a server picker: a collapsible country header, a pressable "plate" row, a load
 * bar with its percentage, a favorite star and a three-tab filter strip. PlateRow owns the press
 * and selection animation and the drawn edge beneath the face. PickerServerRow and PickerAutoRow
 * only fill PlateRow with content. Selection, favorite, expanded and active-filter state all
 * arrive as parameters and leave through callbacks, so the caller owns every piece of state. Test
 * tags mark each part, built from the fixed constants or from a server code, country or filter
 * name.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.pickerBrand
import ru.valvotra.vpn.ui.compose.theme.pickerChevron
import ru.valvotra.vpn.ui.compose.theme.pickerMuted
import ru.valvotra.vpn.ui.compose.theme.PickerRed
import ru.valvotra.vpn.ui.compose.theme.pickerSubtitle
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.viewmodel.CountryGroup
import ru.valvotra.vpn.ui.compose.viewmodel.ServerFilter

/**
 * Fixed test tags for the single automatic row, its face, icon and title, and for the segment
 * strip; tags for repeated items come from the functions below instead.
 */
const val PICKER_AUTO_TAG = "picker_auto"
const val PICKER_AUTO_FACE_TAG = "picker_auto_face"
const val PICKER_AUTO_ICON_TAG = "picker_auto_icon"
const val PICKER_AUTO_TITLE_TAG = "picker_auto_title"
const val PICKER_SEGMENTS_TAG = "picker_segments"
const val PICKER_LIST_TAG = "picker_list"

/** С этой загрузки подложка дорожки становится красной. */
const val PickerOverloadPercent = 80

/**
 * A plate's total height is face height plus PlateEdge plus PlateRim, e.g. 48 + 3 + 1 = 52dp for a
 * server row and 52 + 3 + 1 = 56dp for the automatic row.
 */
val PlateRadius = 18.dp
/**
 * Used for clipping, border and drawn corners alike, so the ripple, border and edge all follow the
 * same 18dp curve.
 */
private val RowShape = RoundedCornerShape(PlateRadius)
val PlateFaceHeight = 48.dp
val PlateEdge = 3.dp
val PlateRim = 1.dp
val PlateAir = 3.dp
val PlateAutoFaceHeight = 52.dp
/**
 * The code column's width includes the PlateGutter start padding, so the server code itself gets
 * 110 − 14 = 96dp.
 */
val PlateCodeColumn = 110.dp
val PlateNumColumn = 40.dp
/**
 * The header chevron box uses the same width as the star, so chevrons line up above the stars of
 * the server rows.
 */
val PlateStarColumn = 48.dp
val PlateGutter = 14.dp
val PlateGap = 8.dp
/**
 * Shared by the header flag and the automatic row's icon, so both sit in the same left column.
 */
val PlateFlagColumn = 44.dp
val PlateTextInset = 6.dp
val PlateHeaderHeight = 48.dp
val PlateHeaderGap = 7.dp
val PlateCountryGap = PlateAir
/**
 * The segment strip is 44dp tall and sits centred inside a 48dp touch box, with its pills inset by
 * PlateSegmentsInset on every side.
 */
val PlateSegmentsHeight = 44.dp
val PlateSegmentsInset = 2.dp
val PlateSegmentsTopAir = 6.dp
val PlateSegmentsBlockAir = 2.dp
/**
 * Worked bleed: (48 − 44) / 2 = 2dp, capped at min(6, 2) = 2dp. FilterSegments subtracts this from
 * its outer padding (6 − 2 = 4 top, 2 − 2 = 0 bottom), so the taller touch box grows outward
 * without moving the visible strip.
 */
val PlateSegmentsTouchHeight = 48.dp

// Насколько зона касания выступает за полосу сегментов, но не больше отступов вокруг неё.
val PlateSegmentsBleed = ((PlateSegmentsTouchHeight - PlateSegmentsHeight) / 2)
    .coerceAtMost(minOf(PlateSegmentsTopAir, PlateSegmentsBlockAir))
val PlateTrackHeight = 8.dp
private val PlateTrackShape = RoundedCornerShape(2.dp)
/**
 * While pressed, the face sinks by PlatePressTravel and the visible dark edge under it shrinks
 * from PlateEdge to PlatePressedEdge.
 */
private val PlatePressTravel = 2.dp
private val PlatePressedEdge = 1.dp

/**
 * Each tag embeds the filter's name, so every segment, pill, label and count can be found
 * separately.
 */
fun pickerSegmentTag(filter: ServerFilter) = "picker_segment_${filter.name}"

fun pickerSegmentPillTag(filter: ServerFilter) = "picker_segment_pill_${filter.name}"

fun pickerSegmentLabelTag(filter: ServerFilter) = "picker_segment_label_${filter.name}"

fun pickerSegmentCountTag(filter: ServerFilter) = "picker_segment_count_${filter.name}"

/**
 * Per-server tags are keyed by the raw server code, so two servers sharing a code would share
 * their tags.
 */
fun pickerRowTag(code: String) = "picker_row_$code"

fun pickerFaceTag(code: String) = "picker_face_$code"

fun pickerCodeTag(code: String) = "picker_code_$code"

fun pickerTrackTag(code: String) = "picker_track_$code"

fun pickerBarTag(code: String) = "picker_bar_$code"

fun pickerNumTag(code: String) = "picker_num_$code"

fun pickerStarTag(code: String) = "picker_star_$code"

fun pickerRecommendedTag(code: String) = "picker_recommended_$code"

/**
 * Header tags use the country string as given, not the uppercased text shown on screen.
 */
fun pickerHeaderTag(country: String) = "picker_header_$country"

fun pickerHeaderFlagTag(country: String) = "picker_header_flag_$country"

fun pickerHeaderNameTag(country: String) = "picker_header_name_$country"

fun pickerHeaderChevronTag(country: String) = "picker_header_chevron_$country"

/**
 * Star toggle with a 48dp tap target and an unbounded ripple of radius 24dp, half that width. It
 * does not hold the favorite state: it calls onToggle, and the look changes only when the caller
 * passes a new favorite value.
 */
@Composable
private fun FavoriteStar(favorite: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered across recompositions; it starts at normal size, 1.
    val scale = remember { Animatable(1f) }
    // При добавлении в избранное звезда подпрыгивает и возвращается к обычному размеру.
    LaunchedEffect(favorite) {
        // The effect restarts on every change of favorite, cancelling a bounce still running.
        // Clearing the favorite snaps straight back to 1 with no animation. The effect also runs
        // on first composition, so a star that is already a favorite bounces once when it appears.
        if (!favorite) {
            scale.snapTo(1f)
            return@LaunchedEffect
        }
        // Jumps to 120% and eases back to 100% over 260ms.
        scale.snapTo(1.2f)
        scale.animateTo(1f, tween(260, easing = SpringBezier))
    }
    Box(
        modifier = modifier
            .size(PlateStarColumn)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = false, radius = 24.dp, color = pickerBrand),
                onClickLabel = if (favorite) "Убрать из избранного" else "В избранное",
                onClick = onToggle
            ),
        contentAlignment = Alignment.Center
    ) {
        FavoriteStarVisual(
            favorite,
            Modifier.graphicsLayer {
                // The scale is read inside the graphicsLayer block, so the bounce only redraws the
                // layer and does not re-measure the row.
                scaleX = scale.value
                scaleY = scale.value
            }
        )
    }
}

/**
 * Full-width, 48dp-tall, clickable header for one country group. The whole row calls onToggle. The
 * chevron points down when expanded and animates over 300ms a quarter turn counter-clockwise, to
 * −90°, when collapsed.
 */
@Composable
fun CountryGroupHeaderRow(
    group: CountryGroup,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 0f else -90f,
        animationSpec = tween(300),
        label = "group_chevron"
    )
    // Combined with the country in the semantics, so a screen reader announces which action a tap
    // performs.
    val action = if (expanded) "Свернуть" else "Развернуть"
    Row(
        modifier = modifier
            .testTag(pickerHeaderTag(group.country))
            .fillMaxWidth()
            .height(PlateHeaderHeight)
            .clip(RowShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = pickerBrand),
                onClick = onToggle
            )
            .semantics { contentDescription = "$action ${group.country}" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is drawn as 30sp text centred in the flag column, on a single line with no
        // wrapping.
        Text(
            text = group.flag,
            modifier = Modifier
                .width(PlateFlagColumn)
                .testTag(pickerHeaderFlagTag(group.country)),
            fontSize = 30.sp,
            textAlign = TextAlign.Center,
            softWrap = false, maxLines = 1
        )
        Spacer(Modifier.width(PlateTextInset))
        // Locale.ROOT keeps the uppercasing independent of the device language. The 156dp cap with
        // ellipsis keeps room for the divider line and the count.
        Text(
            text = group.country.uppercase(Locale.ROOT),
            modifier = Modifier
                .widthIn(max = 156.dp)
                .testTag(pickerHeaderNameTag(group.country)),
            color = textPrimary,
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
            fontFamily = InterFont,
            letterSpacing = 0.08.em,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Разделительная линия до счётчика.
        Box(
            Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.12f))
        )
        // Shows group.count as a plain number, in the monospace font and muted colour.
        Text(
            text = group.count.toString(),
            color = pickerMuted,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = jetBrainsMonoFont,
            softWrap = false, maxLines = 1
        )
        Box(
            modifier = Modifier
                .size(PlateStarColumn)
                .testTag(pickerHeaderChevronTag(group.country)),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the row's semantics already state the action and the
            // country.
            Icon(
                imageVector = Icons.Rounded.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .size(12.dp)
                    .rotate(rotation),
                tint = pickerChevron
            )
        }
    }
}

/**
 * Плашка-кнопка: лицевая часть над тёмной кромкой, при нажатии лицо проседает на
 * [PlatePressTravel], а кромка сужается до [PlatePressedEdge].
 */
@Composable
private fun PlateRow(
    selected: Boolean,
    height: Dp,
    onClick: () -> Unit,
    tag: String,
    faceTag: String,
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // One interaction source feeds both the selectable and collectIsPressedAsState, so a touch
    // drives the ripple and the sink animation together.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A press progress from 0 to 1 that goes down quickly in 90ms and comes back up more slowly
    // over 220ms with an easing.
    val press by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = if (pressed) tween(90) else tween(220, easing = SpringBezier),
        label = "plate_press"
    )
    // The border is always drawn; unselected it is fully transparent, and selection fades it to
    // 60% brand colour over 220ms.
    val rim by animateColorAsState(
        targetValue = if (selected) pickerBrand.copy(alpha = 0.60f) else Color.Transparent,
        animationSpec = tween(220), label = "plate_border"
    )

    // A selected face gets a faint brand-coloured gradient; otherwise it gets a faint white one,
    // lighter at the top.
    val face = if (selected) {
        Brush.verticalGradient(
            listOf(pickerBrand.copy(alpha = 0.13f), pickerBrand.copy(alpha = 0.06f))
        )
    } else {
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.088f), Color.White.copy(alpha = 0.046f))
        )
    }
    // The top highlight is weaker on a selected face, 0.08 against 0.13 alpha.
    val highlightTop = if (selected) 0.08f else 0.13f

    // The outer box reserves room below the face for the edge and the rim; the face itself is
    // aligned to the top.
    Box(
        modifier = modifier
            .testTag(tag)
            .fillMaxWidth()
            .height(height + PlateEdge + PlateRim)
            // Кромка под лицом: светлый кант снизу и тёмное тело над ним.
            .drawBehind {
                // Worked numbers: at press 0, lift = 0 and edge = 3dp; at press 1, lift = 2dp and
                // edge = 3 − 2 = 1dp. offset = lift + edge stays 3dp throughout, so the drawn edge
                // never moves. The face slides down over it and hides 2dp of it.
                val lift = PlatePressTravel.toPx() * press
                val edge = PlateEdge.toPx() - (PlateEdge - PlatePressedEdge).toPx() * press
                val corner = CornerRadius(PlateRadius.toPx())
                val body = Size(size.width, height.toPx())
                val offset = lift + edge
                // The faint light strip is drawn first, 1dp lower than the dark body. Drawing the
                // dark body over it leaves only its bottom 1dp visible; reversing the order would
                // let the light strip cover the dark edge.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.035f),
                    topLeft = Offset(0f, PlateRim.toPx() + offset),
                    size = body,
                    cornerRadius = corner
                )
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.62f),
                    topLeft = Offset(0f, offset),
                    size = body,
                    cornerRadius = corner
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Moving the face with translationY in graphicsLayer shifts it visually without re-layout.
        // Clipping before background and selectable keeps the gradient and the ripple inside the
        // rounded shape. Role.RadioButton presents each plate as one choice among the rows.
        Row(
            modifier = Modifier
                .testTag(faceTag)
                .fillMaxWidth()
                .height(height)
                .graphicsLayer { translationY = PlatePressTravel.toPx() * press }
                .clip(RowShape)
                .background(face)
                // Светлый кант по верхней части лица.
                .drawBehind {
                    // The 1dp stroke is inset by half its width so it stays inside the clipped
                    // bounds. The gradient fades to transparent at 40% of the height, so only the
                    // top edge and the upper corners are lit.
                    val rimW = 1.dp.toPx()
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = highlightTop), Color.Transparent),
                            startY = 0f, endY = size.height * 0.40f
                        ),
                        topLeft = Offset(rimW / 2, rimW / 2),
                        size = Size(size.width - rimW, size.height - rimW),
                        cornerRadius = CornerRadius(PlateRadius.toPx()),
                        style = Stroke(width = rimW)
                    )
                }
                .border(1.5.dp, rim, RowShape)
                .selectable(
                    selected = selected, interactionSource = source,
                    indication = ripple(color = pickerBrand),
                    role = Role.RadioButton, onClick = onClick
                )
                .semantics { contentDescription = description },
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/** Полоса загрузки сервера; от [PickerOverloadPercent] подложка краснеет. */
@Composable
fun LoadTrack(
    loadPercent: Int,
    modifier: Modifier = Modifier,
    trackTag: String? = null,
    barTag: String? = null,
) {
    // Uses the unclamped value with >=, so 80 turns the background red and 79 does not.
    val over = loadPercent >= PickerOverloadPercent
    Box(
        modifier = modifier
            .then(if (trackTag != null) Modifier.testTag(trackTag) else Modifier)
            .height(PlateTrackHeight)
            .clip(PlateTrackShape)
            .background(if (over) PickerRed.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.09f))
    ) {
        // Only the width is clamped: 130 fills the whole track, and −5 gives zero width. The
        // colour still comes from the raw value. Both test tags are optional, so the track also
        // works untagged.
        Box(
            modifier = Modifier
                .then(if (barTag != null) Modifier.testTag(barTag) else Modifier)
                .fillMaxWidth(loadPercent.coerceIn(0, 100) / 100f)
                .fillMaxHeight()
                .clip(PlateTrackShape)
                .background(loadColor(loadPercent))
        )
    }
}

/** Загрузка числом в процентах, тем же цветом, что и полоса [LoadTrack]. */
@Composable
fun LoadNumber(loadPercent: Int, tag: String? = null) {
    // A fixed 40dp column with text aligned to the end, so percentages in different rows line up
    // on their right edge. The number is shown unclamped, e.g. "130%".
    Box(
        modifier = (if (tag != null) Modifier.testTag(tag) else Modifier).width(PlateNumColumn),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = "$loadPercent%",
            color = loadColor(loadPercent),
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
            fontFamily = jetBrainsMonoFont,
            softWrap = false, maxLines = 1
        )
    }
}

/** Подпись «рекомендуемый» под кодом сервера. */
@Composable
private fun RecommendedMark(modifier: Modifier = Modifier) {
    Text(
        text = "рекомендуемый", modifier = modifier,
        color = pickerSubtitle, fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium, fontFamily = InterFont,
        softWrap = false, maxLines = 1
    )
}

/**
 * Server plate showing a code column, a flexible load track, the percentage and a favorite star.
 * It is selected through onSelect, and the star calls onToggleFavorite on its own.
 */
@Composable
fun PickerServerRow(
    server: ServerInfo, selected: Boolean, recommended: Boolean, favorite: Boolean,
    onSelect: () -> Unit, onToggleFavorite: () -> Unit, modifier: Modifier = Modifier
) {
    // At 100% or more the code turns red, which overrides the brand colour used for a selected
    // server.
    val full = server.loadPercent >= 100
    val recLabel = if (recommended) ", рекомендуемый" else ""
    // The spoken description is built as "Сервер <code>", then the load part only when the load is
    // above 0, then the recommended part. A zero load therefore gives just the code, plus ",
    // рекомендуемый" when recommended.
    val loadLabel = if (server.loadPercent > 0) ", загрузка ${server.loadPercent} ${percentsWord(server.loadPercent)}" else ""
    PlateRow(
        selected = selected, height = PlateFaceHeight,
        onClick = onSelect,
        tag = pickerRowTag(server.code), faceTag = pickerFaceTag(server.code),
        description = "Сервер ${server.code}$loadLabel$recLabel",
        modifier = modifier
    ) {
        // The column is 110dp wide including the 14dp start padding. It holds the code and, when
        // recommended, a second line under it spaced 2dp apart.
        Column(
            modifier = Modifier
                .width(PlateCodeColumn)
                .padding(start = PlateGutter),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Переполненный сервер — красным, выбранный — цветом бренда.
            Text(
                text = server.code,
                modifier = Modifier.testTag(pickerCodeTag(server.code)),
                color = if (full) PickerRed else if (selected) pickerBrand else textPrimary,
                fontSize = 16.sp,
                fontFamily = jetBrainsMonoFont, fontWeight = FontWeight.Bold,
                style = TextStyle(lineHeight = 18.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                softWrap = false, maxLines = 1
            )
            // Adds the second line only for recommended servers, so the column's content height
            // varies between rows.
            if (recommended) RecommendedMark(Modifier.testTag(pickerRecommendedTag(server.code)))
        }
        Spacer(Modifier.width(PlateGap))
        // The only weighted child, so the track takes whatever width the fixed code, number and
        // star columns leave.
        LoadTrack(server.loadPercent, modifier = Modifier.weight(1f), trackTag = pickerTrackTag(server.code), barTag = pickerBarTag(server.code))
        Spacer(Modifier.width(PlateGap))
        LoadNumber(server.loadPercent, tag = pickerNumTag(server.code))
        // The star has its own clickable inside the selectable face, so a tap on the star goes to
        // its own handler.
        FavoriteStar(
            favorite = favorite, onToggle = onToggleFavorite,
            modifier = Modifier.testTag(pickerStarTag(server.code))
        )
    }
}

/**
 * Plate for the automatic choice. Its face is taller (52dp), it has an icon column in place of a
 * code, and it shows no load or star. The title turns brand colour when selected.
 */
@Composable
fun PickerAutoRow(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PlateRow(
        selected = selected, height = PlateAutoFaceHeight,
        onClick = onClick,
        tag = PICKER_AUTO_TAG, faceTag = PICKER_AUTO_FACE_TAG,
        description = "Автоматически, сам подберёт сервер",
        modifier = modifier
    ) {
        // Same 44dp width as the header flag column, so the icon lines up with the flags above and
        // below.
        Box(
            modifier = Modifier
                .width(PlateFlagColumn)
                .testTag(PICKER_AUTO_ICON_TAG),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = pickerBrand
            )
        }
        Spacer(Modifier.width(PlateTextInset))
        // Title and subtitle stacked 2dp apart. Font padding is turned off so the fixed line
        // heights decide the spacing.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "Автоматически",
                modifier = Modifier.testTag(PICKER_AUTO_TITLE_TAG),
                color = if (selected) pickerBrand else textPrimary,
                fontSize = 16.sp,
                fontFamily = InterFont, fontWeight = FontWeight.ExtraBold,
                style = TextStyle(lineHeight = 19.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                softWrap = false, maxLines = 1
            )
            // Only the subtitle can ellipsize; the title stays on one line with no overflow
            // handling.
            Text(
                text = "сам подберёт сервер",
                color = pickerMuted,
                fontSize = 11.sp,
                fontFamily = InterFont, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = TextStyle(lineHeight = 13.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//   СЕГМЕНТ
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun FilterSegments(
    active: ServerFilter,
    allCount: Int,
    favoritesCount: Int,
    recentCount: Int,
    onSelect: (ServerFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer strip uses 11dp corners, and the pills inside use 8dp. The 2dp inset between them
    // keeps the curves roughly parallel.
    val shape = RoundedCornerShape(11.dp)
    // The order All, Favorites, Recent is fixed, and the divider rule depends on comparing each
    // segment with the one before it.
    val segments = listOf(
        Triple(ServerFilter.ALL, "Все", allCount),
        Triple(ServerFilter.FAVORITES, "Избранные", favoritesCount),
        Triple(ServerFilter.RECENT, "Недавние", recentCount)
    )
    // Top and bottom padding are each reduced by the bleed, so the 48dp touch box reaches past the
    // 44dp strip while the strip keeps its intended spacing.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = PickerListPad,
                top = PlateSegmentsTopAir - PlateSegmentsBleed,
                end = PickerListPad,
                bottom = PlateSegmentsBlockAir - PlateSegmentsBleed
            )
    ) {
        // Зона касания выше самой полосы сегментов.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(PlateSegmentsTouchHeight),
            contentAlignment = Alignment.Center
        ) {
            // The strip's background and border are a separate box centred in the touch box, drawn
            // behind the segment row.
            Box(
                modifier = Modifier
                    .testTag(PICKER_SEGMENTS_TAG)
                    .fillMaxWidth()
                    .height(PlateSegmentsHeight)
                    .clip(shape)
                    .background(Color.White.copy(alpha = 0.025f))
                    .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            )
            // The row fills the full 48dp touch box, so each segment's tap area is taller than the
            // visible strip.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = PlateSegmentsInset),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Worked cases: with ALL active, only RECENT draws a divider. With FAVORITES
                // active, no segment draws one. With RECENT active, only FAVORITES draws one, on
                // its left edge.
                segments.forEachIndexed { index, (filter, label, count) ->
                    val selected = filter == active
                    // Разделитель только между двумя невыбранными сегментами.
                    val showDivider = index > 0 && !selected && segments[index - 1].first != active
                    // Remembered by position inside the loop; this holds because the list always
                    // has the same three entries. The source is shared with the pill's indication,
                    // so the ripple is clipped to the pill rather than the whole segment box.
                    val source = remember { MutableInteractionSource() }
                    // The selectable has no indication of its own; Role.Tab presents the three
                    // segments as tabs, and a tap reports its filter through onSelect.
                    Box(
                        modifier = Modifier
                            .testTag(pickerSegmentTag(filter))
                            .weight(1f)
                            .fillMaxHeight()
                            .selectable(
                                selected = selected,
                                interactionSource = source,
                                indication = null,
                                role = Role.Tab,
                                onClick = { onSelect(filter) }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The pill is 44 − 2 × 2 = 40dp tall. Only the selected pill gets a faint
                        // white fill.
                        Row(
                            modifier = Modifier
                                .testTag(pickerSegmentPillTag(filter))
                                .fillMaxWidth()
                                .height(PlateSegmentsHeight - PlateSegmentsInset * 2)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color.White.copy(alpha = 0.09f) else Color.Transparent)
                                .indication(source, ripple(color = pickerBrand))
                                .drawBehind {
                                    // The divider is drawn at x = 0, the pill's left edge, and
                                    // inset 10dp top and bottom, giving a 40 − 20 = 20dp line.
                                    if (!showDivider) return@drawBehind
                                    val inset = 10.dp.toPx()
                                    drawLine(
                                        color = Color.White.copy(alpha = 0.12f),
                                        start = Offset(0f, inset),
                                        end = Offset(0f, size.height - inset),
                                        strokeWidth = 1.dp.toPx()
                                    )
                                },
                            horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The label is brighter when its segment is selected and muted
                            // otherwise; it ellipsizes if the segment is too narrow.
                            Text(
                                text = label,
                                modifier = Modifier.testTag(pickerSegmentLabelTag(filter)),
                                color = if (selected) textPrimary else pickerMuted,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                fontFamily = InterFont,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                            // The count sits 5dp after the label in the monospace font, with a
                            // lighter colour when selected.
                            Text(
                                text = count.toString(),
                                modifier = Modifier.testTag(pickerSegmentCountTag(filter)),
                                color = if (selected) pickerSubtitle else pickerChevron,
                                fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                                fontFamily = jetBrainsMonoFont,
                                overflow = TextOverflow.Ellipsis, maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
