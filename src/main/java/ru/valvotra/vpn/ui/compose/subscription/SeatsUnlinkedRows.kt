package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max

private const val GREY_BUSY_ALPHA = 0.45f

/**
 * Общая для всех серых строк раскладка: встают ли кнопки в линию (рядом целиком влезает дата,
 * а каждый заголовок — не длиннее двух строк) либо стопкой, и заголовок каждой строки под
 * оставшуюся ширину.
 */
private fun greyLayoutOf(
    rows: List<UnlinkedProgram>,
    liveSteps: List<List<String>>,
    widthPx: Int,
    measurer: TextMeasurer,
    density: Density,
    styles: GreyStyles,
): GreyLayout {
    fun oneLine(text: String, style: TextStyle): Int =
        measurer.measure(text, style, softWrap = false, maxLines = 1).size.width

    // A non-positive room counts as not fitting instead of being passed to Constraints, which
    // rejects negative widths.
    fun fits(text: String, lines: Int, room: Int): Boolean =
        room > 0 && !measurer.measure(
            text,
            styles.title,
            maxLines = lines,
            constraints = Constraints(maxWidth = room),
        ).hasVisualOverflow

    fun room(width: Int, lead: Int, gap: Int, pills: Int): Int =
        width - lead - (if (pills > 0) gap + pills else 0)

    // Doubled because the pill padding is horizontal and applies on both sides. This must match
    // the padding in GreyPill.
    val padX = with(density) { PILL_PAD.roundToPx() } * 2
    val restoreW = oneLine(RESTORE_LABEL, styles.pill) + padX
    val hideW = oneLine(HIDE_LABEL, styles.pill) + padX
    val pillGap = with(density) { PILL_GAP_IN_LINE.roundToPx() }
    // В линию обе кнопки стоят рядом, стопкой — одна под другой.
    val inLinePills = rows.maxOf {
        // A row with both buttons needs both pills plus the gap; otherwise only its one pill
        // counts.
        if (it.canRestore && it.canHide) restoreW + pillGap + hideW else pillOf(it, restoreW, hideW)
    }
    val stackedPills = rows.maxOf { pillOf(it, restoreW, hideW) }
    val lead = with(density) { LEAD_WIDTH.roundToPx() }
    val actionsGap = with(density) { ACTIONS_GAP.roundToPx() }
    // Ширина даты — по самой широкой из дат строк и шаблона.
    val dateW = (rows.map { unlinkedSubtitle(it.unlinkedAt) } + UNLINKED_DATE_TEMPLATE)
        .maxOf { oneLine(it, styles.date) }
    val steps = rows.map { titleSteps(it.appName, it.modelName, it.model) } + liveSteps
    val depth = safeDepth(steps)
    // Only the first rows.size chains are taken, because steps lists the grey rows first and the
    // live chains after them. The live chains only feed safeDepth. Each row keeps its first depth
    // + 1 title steps.
    val chains = rows.indices.map { steps[it].take(depth[it] + 1) }
    // The text room is what is left after the lead column and, if any row has buttons, the gap
    // plus the widest button set. For example, 1000 − 132 − (24 + 400) = 444 px.
    val textRoom = room(widthPx, lead, actionsGap, inLinePills)
    // Every row needs at least one of its allowed steps to fit in two lines beside the in-line
    // buttons.
    val titlesFit = chains.all { chain -> chain.any { fits(it, 2, textRoom) } }
    val inLine = greyActionsInLine(textRoom, dateW, titlesFit)
    // When stacked, the title room is computed with the single widest button, so titles get more
    // width than in line.
    val titleRoom = if (inLine) textRoom else room(widthPx, lead, actionsGap, stackedPills)
    // associate keeps the last entry for a repeated programId, so rows sharing an id share one
    // title.
    val labels = rows.indices.associate { i ->
        rows[i].programId to chooseTitle(chains[i], { fits(it, 1, titleRoom) }, { fits(it, 2, titleRoom) })
    }
    return GreyLayout(inLine, labels)
}

/** Ширина кнопок строки стопкой — по самой широкой из доступных. */
private fun pillOf(row: UnlinkedProgram, restore: Int, hide: Int): Int =
    max(if (row.canRestore) restore else 0, if (row.canHide) hide else 0)

/**
 * «Серые» (отвязанные) строки блока слотов. [relinkingId] — не null, пока идёт привязка:
 * тогда кнопки строк приглушены и отключены.
 */
@Composable
fun UnlinkedSeatRows(
    rows: List<UnlinkedProgram>,
    /** Цепочки заголовков живых строк: учитываются при выборе глубины заголовков серых строк. */
    liveSteps: List<List<String>>,
    relinkingId: Int?,
    onRestore: (programId: Int) -> Unit,
    onHide: (UnlinkedProgram) -> Unit,
    row: @Composable (UnlinkedProgram, String, (@Composable () -> Unit)?) -> Unit,
) {
    // This return is required: greyLayoutOf calls maxOf on rows, and maxOf throws
    // NoSuchElementException on an empty list.
    if (rows.isEmpty()) return

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Стили измерения строятся от текущего стиля текста.
    val label = LocalTextStyle.current
    val styles = remember(label) { GreyStyles(label) }
    val fontResolver = LocalFontFamilyResolver.current

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val widthPx = constraints.maxWidth
        // Разрешённые шрифты заголовка и даты — ключи раскладки: она пересчитывается, когда
        // шрифт меняется.
        val titleFontPx = with(density) {
            // Reading value ties the layout key to the resolved font, so the layout is remeasured
            // once a font finishes loading.
            fontResolver.resolve(styles.title.fontFamily, styles.title.fontWeight ?: FontWeight.Normal).value
        }
        val dateFontPx = with(density) {
            fontResolver.resolve(styles.date.fontFamily, styles.date.fontWeight ?: FontWeight.Normal).value
        }
        // Раскладка — одна на ВСЕ строки (общие дата и кнопки), пересчитывается при смене
        // ширины или набора строк.
        val layout = remember(rows, liveSteps, widthPx, density, styles, titleFontPx, dateFontPx) {
            greyLayoutOf(rows, liveSteps, widthPx, textMeasurer, density, styles)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Тег показывает выбранную раскладку: в линию или стопкой.
                .testTag(if (layout.inLine) "seats_grey_in_line" else "seats_grey_stacked"),
        ) {
            for (r in rows) {
                val name = programTitle(r.appName, r.modelName, r.model)
                // Действия — только если доступна хоть одна кнопка; пока идёт привязка, они
                // приглушены.
                val actions: (@Composable () -> Unit)? = if (!r.canRestore && !r.canHide) {
                    null
                } else {
                    @Composable {
                        // These callbacks are remembered per callback and row, so GreyActions
                        // receives the same lambda instances across recompositions.
                        val onRestoreRow = remember(onRestore, r) { { onRestore(r.programId) } }
                        val onHideRow = remember(onHide, r) { { onHide(r) } }
                        // While any relink is running, every grey row is busy, not only the one
                        // being relinked.
                        GreyActions(r, name, layout.inLine, relinkingId != null, styles.pill, onRestoreRow, onHideRow)
                    }
                }
                row(r, layout.title(r), actions)
            }
        }
    }
}

/** Кнопки одной серой строки: в линию — рядом, иначе — стопкой одной ширины. */
@Composable
internal fun GreyActions(
    row: UnlinkedProgram,
    name: String,
    inLine: Boolean,
    busy: Boolean,
    style: TextStyle,
    onRestore: () -> Unit,
    onHide: () -> Unit,
) {
    // The alpha is set inside the graphics layer block. It is remembered per busy value, so the
    // block is rebuilt only when busy changes.
    val alpha = remember(busy) { { gl: GraphicsLayerScope -> gl.alpha = if (busy) GREY_BUSY_ALPHA else 1f } }
    if (inLine) {
        // В линию — капсулы ПО КОНТЕНТУ, рядом.
        Row(
            modifier = Modifier.graphicsLayer(alpha),
            horizontalArrangement = Arrangement.spacedBy(PILL_GAP_IN_LINE),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (row.canRestore) {
                // The description adds the program name, so identical buttons on different rows
                // are told apart by accessibility services.
                GreyPill(RESTORE_LABEL, "$RESTORE_LABEL $name", style, Modifier, enabled = !busy, onClick = onRestore)
            }
            if (row.canHide) {
                GreyPill(HIDE_LABEL, "$HIDE_LABEL $name", style, Modifier, enabled = !busy, onClick = onHide)
            }
        }
    } else {
        // Стопка — капсулы одинаковой ширины, по самой широкой (`IntrinsicSize.Max`).
        Column(
            modifier = Modifier.graphicsLayer(alpha).width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.spacedBy(PILL_GAP_STACKED),
        ) {
            if (row.canRestore) {
                GreyPill(RESTORE_LABEL, "$RESTORE_LABEL $name", style, Modifier.fillMaxWidth(), enabled = !busy, onClick = onRestore)
            }
            if (row.canHide) {
                GreyPill(HIDE_LABEL, "$HIDE_LABEL $name", style, Modifier.fillMaxWidth(), enabled = !busy, onClick = onHide)
            }
        }
    }
}

@Composable
private fun GreyPill(
    label: String,
    description: String,
    style: TextStyle,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(PILL_HEIGHT)
            .clip(PILL_SHAPE)
            .background(PillFill)
            .border(1.dp, PillEdge, PILL_SHAPE)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description }
            .padding(horizontal = PILL_PAD),
        contentAlignment = Alignment.Center,
    ) {
        // No wrapping and one line, matching the oneLine measurement in greyLayoutOf. Otherwise
        // the measured and drawn widths would differ.
        Text(text = label, color = PillInk, softWrap = false, maxLines = 1, style = style)
    }
}

private val PILL_HEIGHT = 36.dp

/** Горизонтальный отступ текста КАПСУЛЫ — и в измерении (`greyLayoutOf`), и в отрисовке. */
private val PILL_PAD = 12.dp

private val PILL_SHAPE = RoundedCornerShape(12.dp)

/** Зазор между капсулами в линию. */
private val PILL_GAP_IN_LINE = 8.dp

/** Зазор между капсулами стопкой. */
private val PILL_GAP_STACKED = 12.dp

// Цвет текста капсулы.
private val PillInk = Color(0xFFD4D4D8)

// Полупрозрачные заливка и обводка капсулы.
private val PillFill = Color.White.copy(alpha = 0.04f)
private val PillEdge = Color.White.copy(alpha = 0.08f)

/** Ширина ведущей колонки строки. */
private val LEAD_WIDTH = 44.dp

/** Зазор между текстом строки и кнопками. */
private val ACTIONS_GAP = 8.dp

// ── Диалог удаления ──

private const val HIDE_TITLE = "Удалить насовсем?"
private const val HIDE_NOTE = "Вернуть сможет только поддержка."
private const val HIDE_CONFIRM = "УДАЛИТЬ"

private const val HIDE_LABEL = "Удалить"

private const val RESTORE_LABEL = "Вернуть"

private const val UNLINKED_DATE_TEMPLATE = "отвязан 44.44.4444"

/** Подтверждение окончательного удаления отвязанной строки. */
fun hidePrompt(
    row: UnlinkedProgram,
    at: Rect,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
): SeatUnlinkPrompt = SeatUnlinkPrompt(
    hideKey(row.programId),
    at,
    HIDE_TITLE,
    programTitle(row.appName, row.modelName, row.model),
    unlinkedSubtitle(row.unlinkedAt),
    busy,
    onCancel,
    onConfirm,
    HIDE_NOTE,
    HIDE_CONFIRM,
)

/** Ключ подтверждения удаления для серой строки. */
fun hideKey(programId: Int): String = "u$programId"

/** Кнопки в линию, только если рядом с ними целиком влезает дата и каждый заголовок — в две строки. */
fun greyActionsInLine(textRoomPx: Int, datePx: Int, titlesFitTwoLines: Boolean): Boolean =
    textRoomPx >= datePx && titlesFitTwoLines

/**
 * Стили серых строк от текущего стиля текста [label]: заголовок и дата — как в строке места
 * (13sp полужирный, 11sp), капсула — как подписи кнопок листа. Одни и те же стили идут и в
 * измерение раскладки, и в отрисовку.
 */
internal class GreyStyles(label: TextStyle) {
    val title: TextStyle = label.merge(TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
    val date: TextStyle = label.merge(TextStyle(fontSize = 11.sp, lineHeight = 14.sp))
    val pill: TextStyle = label.merge(sheetText(13, 16, FontWeight.SemiBold))
}
