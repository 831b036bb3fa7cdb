/*
 * Draws the body of the server picker's selected-server row and holds the sizes, weights and test
 * tags it shares. SelectedServerRowBody lays out one Row from left to right: a flag emoji in a
 * fixed column, then ServerCodeCity for code and city, then the load track, the load number and a
 * favourite star in a fixed slot. The server's loadPercent drives three things: the red "full"
 * styling of the code, the track and number, and the row's spoken description. FavoriteStarVisual
 * reflects only the isFavorite flag.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.pickerBrand
import ru.valvotra.vpn.ui.compose.theme.PickerIdle
import ru.valvotra.vpn.ui.compose.theme.pickerMuted
import ru.valvotra.vpn.ui.compose.theme.PickerRed
import ru.valvotra.vpn.ui.compose.theme.textPrimary

/**
 * Fixed width of the flag column, so the code text always starts at the same offset.
 */
internal val CardFlagColumn = 40.dp
/**
 * Kept as dp but used as a font size through .value.sp below, so 28.dp becomes 28.sp.
 */
internal val CardFlagEmoji = 28.dp

/**
 * After the fixed-width children are placed, the remaining width is split 2:1, giving the code and
 * city two thirds and the load track one third.
 */
internal const val CardTextWeight = 2f
internal const val CardTrackWeight = 1f

/**
 * Used with Modifier.testTag so UI tests can find each part of the row; SelectedServerRowBody
 * applies every one of these.
 */
internal const val CARD_FLAG_TAG = "card_flag"
internal const val CARD_CODE_TAG = "card_code"
internal const val CARD_CITY_TAG = "card_city"
internal const val CARD_TRACK_TAG = "card_track"
internal const val CARD_BAR_TAG = "card_bar"
internal const val CARD_NUM_TAG = "card_num"
internal const val CARD_STAR_TAG = "card_star"
internal const val CARD_ROW_TAG = "card_row"

/**
 * Звёздочка избранного: заполненная и фирменного цвета, когда [selected], иначе контур.
 */
@Composable
fun FavoriteStarVisual(selected: Boolean, modifier: Modifier = Modifier) {
    // contentDescription is null, so the star itself is not announced; its state shows only
    // through the filled or outlined shape and the colour.
    Icon(
        imageVector = if (selected) Icons.Rounded.Star else Icons.Rounded.StarBorder,
        contentDescription = null,
        modifier = modifier.size(22.dp),
        tint = if (selected) pickerBrand else PickerIdle,
    )
}

/**
 * Колонка с кодом и городом.
 */
@Composable
fun ServerCodeCity(
    code: String,
    city: String,
    selected: Boolean,
    full: Boolean,
    modifier: Modifier = Modifier,
    codeTestTag: String? = null,
    cityTestTag: String? = null,
) {
    Column(modifier) {
        Text(
            text = code,
            modifier = if (codeTestTag != null) Modifier.testTag(codeTestTag) else Modifier,
            color = when {
                // full is checked before selected, so a full server shows its code in red even in
                // the selected row.
                full -> PickerRed
                selected -> pickerBrand
                else -> textPrimary
            },
            fontSize = 16.sp,
            fontFamily = jetBrainsMonoFont,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = TextStyle(
                lineHeight = 16.sp,
                shadow = if (selected && !full) {
                    Shadow(
                        color = pickerBrand.copy(alpha = 0.5f),
                        blurRadius = 8f,
                    )
                } else {
                    null
                },
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // Both texts turn off font padding and set explicit line heights (16 and 14 sp), so this 1
        // dp spacer is the only gap between code and city.
        Spacer(Modifier.height(1.dp))
        // The city is cut to one line with an ellipsis; the code also keeps maxLines 1 but sets no
        // overflow mode.
        Text(
            text = city,
            modifier = if (cityTestTag != null) Modifier.testTag(cityTestTag) else Modifier,
            color = pickerMuted,
            fontSize = 12.5.sp,
            fontFamily = InterFont,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                lineHeight = 14.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

// --- Строка выбранного сервера ---

/**
 * Содержимое строки выбранного сервера: флаг, код/город, трек, число, звёздочка.
 * Вертикаль центрирована.
 */
@Composable
fun SelectedServerRowBody(
    server: ServerInfo,
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
) {
    // Full means 100 or more, so loadPercent 100 turns the code red and removes its glow.
    val full = server.loadPercent >= 100
    // The suffix appears only for load above zero. For example, 45 adds ", загрузка 45 " followed
    // by percentsWord(45), while 0 leaves the description as just code and city.
    val loadSuffix = if (server.loadPercent > 0) {
        ", загрузка ${server.loadPercent} ${percentsWord(server.loadPercent)}"
    } else {
        ""
    }
    // The row carries its own description built from the server's fields, and it sets no merging
    // of its children's semantics.
    Row(
        modifier = modifier
            .testTag(CARD_ROW_TAG)
            .fillMaxWidth()
            .heightIn(min = PickerRowMinHeight)
            .padding(horizontal = PickerRowHPad, vertical = PickerRowVPad)
            .semantics(mergeDescendants = false) {
                contentDescription = "Сервер ${server.code}, ${server.city}$loadSuffix"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji is centred inside the 40 dp column and limited to one line.
        Text(
            text = server.countryFlag,
            modifier = Modifier.width(CardFlagColumn).testTag(CARD_FLAG_TAG),
            fontSize = CardFlagEmoji.value.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // Fixed inset between the flag and the text; only the text and the track take weights.
        Spacer(Modifier.width(PlateTextInset))
        // Code and city in this row are always styled as selected; isFavorite only changes the
        // star.
        ServerCodeCity(
            code = server.code,
            city = server.city,
            selected = true,
            full = full,
            modifier = Modifier.weight(CardTextWeight),
            codeTestTag = CARD_CODE_TAG,
            cityTestTag = CARD_CITY_TAG,
        )
        Spacer(Modifier.width(PlateGap))
        // The track and the number both get the same raw loadPercent.
        LoadTrack(
            loadPercent = server.loadPercent,
            modifier = Modifier.weight(CardTrackWeight),
            trackTag = CARD_TRACK_TAG,
            barTag = CARD_BAR_TAG,
        )
        Spacer(Modifier.width(PlateGap))
        // LoadNumber and the star slot have no weight, so they keep their own width and the
        // weighted children shrink around them.
        LoadNumber(server.loadPercent, CARD_NUM_TAG)
        // Звезда центрируется в слоте фиксированного размера.
        Box(
            modifier = Modifier.size(PlateStarColumn).testTag(CARD_STAR_TAG),
            contentAlignment = Alignment.Center,
        ) {
            // Favourite state reaches only the star, never the code or city styling.
            FavoriteStarVisual(isFavorite)
        }
    }
}
