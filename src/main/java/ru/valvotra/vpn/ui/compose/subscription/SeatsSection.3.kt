package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The badge uses this colour at full strength for its text and at lower alpha for its fill and
 * border.
 */
private val Brand = Color(0xFF00FFA3)
// Цвета строк устройств.
private val Ink = Color.White.copy(alpha = 0.9f)
private val Zinc500 = Color(0xFF71717A) // текст подписи строки
/**
 * Alpha 0x0D is about 5% white.
 */
private val SeatIconBg = Color(0x0DFFFFFF) // фон маленького квадрата-иконки слота

@Composable
private fun SeatRow(
    icon: ImageVector,
    tint: Color,
    pendingBorder: Color,
    title: String,
    subtitle: String,
    /**
     * Маленький бейдж справа от текста. Null — бейдж не показывается.
     */
    trailing: String?,
    testId: String? = null,
    /**
     * Accessibility label для плитки-иконки.
     */
    trailingDescription: String? = null,
    /** Опциональный callback на красную иконку «отвязать». */
    onUnlink: Pair<String, () -> Unit>? = null,
    /** Активен ли onUnlink. */
    unlinkEnabled: Boolean = false,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    /**
     * Опциональное accessibility-описание для title (имя устройства).
     * Если null — title не получает собственной semantics.
     */
    titleContentDescription: String? = null,
    /**
     * Опциональный trailing-слот: рисуется после бейджа и перед кнопкой
     * отвязки.
     */
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // alpha применяется аккуратно: только на иконку и строки текста.
    // Красная кнопка «отвязать» остаётся полностью непрозрачной.
    val alphaMod = if (alpha < 1f) Modifier.alpha(alpha) else Modifier
    // Inside the row, the min size is set before the padding, so 48 dp includes the 7 dp top and
    // bottom padding. A bare 32 dp tile gives 32 + 14 = 46 dp, so the row is held at 48 dp unless
    // the title wraps to two lines.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Строка без собственного фона и рамки, вертикальный padding 7 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // 48 dp = рекомендованная минимальная высота touch-таргета.
                .defaultMinSize(minHeight = 48.dp)
                .padding(vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Иконка-плитка 32 dp с глифом 16 dp. semantics-блок с
            // contentDescription добавляется, только если передан
            // trailingDescription.
            val iconSemantics = if (trailingDescription != null) {
                Modifier.semantics(mergeDescendants = false) {
                    contentDescription = trailingDescription
                }
            } else Modifier
            // alphaMod comes first in the chain, so the fade covers the background, the border and
            // the glyph. The test tag and semantics go on the same 32 dp tile node.
            Box(
                modifier = alphaMod
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SeatIconBg)
                    .border(
                        1.dp,
                        pendingBorder,
                        RoundedCornerShape(10.dp),
                    )
                    // testTag — стабильный идентификатор для Compose test
                    // framework; задаётся, только если передан.
                    .then(if (testId != null) Modifier.testTag(testId) else Modifier)
                    .then(iconSemantics),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph has no description of its own. The tile's semantics carry the label
                // when trailingDescription is set, and the icon is silent otherwise.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = tint,
                )
            }

            // Row measures unweighted children first. The text column therefore gets only the
            // width left after the tile, badge, trailing slot and unlink icon, so long text
            // ellipsizes instead of pushing those off the row.
            Spacer(Modifier.width(12.dp))
            // weight(1f) занимает центр строки; alphaMod действует на весь
            // текстовый блок.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(alphaMod),
            ) {
                // Accessibility-label для title (имя устройства) — только
                // если caller его передал.
                val titleSemantics = if (titleContentDescription != null) {
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = titleContentDescription
                    }
                } else Modifier
                Text(
                    text = title,
                    modifier = titleSemantics,
                    color = Ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    // Ellipsis вместо обрезки — длинные имена устройств
                    // обрезаются явно.
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = Zinc500,
                    fontSize = 11.sp,
                    maxLines = 1,
                    // Тот же ellipsis-policy для subtitle.
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 14.sp,
                )
            }

            // A null trailing skips the spacer too, so no stray 8 dp gap is left.
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                // Бейдж: фон и рамка — полупрозрачный Brand.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0x1F00FFA3))
                        .border(1.dp, Color(0x4000FFA3), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    // softWrap false with one line keeps the badge at its natural single-line
                    // width.
                    Text(
                        text = trailing,
                        color = Brand,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }

            // trailingContent — опциональный кастомный trailing-блок.
            if (trailingContent != null) {
                // Order is fixed: badge, then this slot, then the unlink icon, each after an 8 dp
                // gap.
                Spacer(Modifier.width(8.dp))
                trailingContent()
            }

            // The unlink icon is not wrapped in alphaMod, so it stays fully opaque when alpha < 1.
            // The whole pair and unlinkEnabled go to SeatUnlinkIcon as given.
            if (onUnlink != null) {
                Spacer(Modifier.width(8.dp))
                SeatUnlinkIcon(onUnlink, unlinkEnabled)
            }
        }
    }
}
