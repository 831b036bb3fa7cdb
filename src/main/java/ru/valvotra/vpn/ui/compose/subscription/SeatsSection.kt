/*
 * Renders the device-seats section of a subscription card, a small payment-method thumbnail and
 * the dates divider. SeatsBlock turns a SeatsView into one row per seat, then any unlinked rows,
 * notes and an optional slot-action row. A tap on a seat's unlink button does not unlink at once:
 * it stores that seat's id in one of four confirm states. The block then resolves those states
 * into at most one SeatUnlinkPrompt, anchored by row bounds that are recorded during layout. If a
 * LocalSeatsUnlinkHost is present the prompt goes to it, otherwise it is drawn inline under its
 * row. While the data is stale, seatsBlockLiveOr sends every tap to onStaleSeatTap instead of the
 * action.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small bold caption text. With wrap false it is held to one unwrapped line; with wrap true it
 * gets Int.MAX_VALUE lines, so it can grow to any height.
 */
@Composable
private fun Caption(
    text: String,
    color: Color = Zinc500,
    modifier: Modifier = Modifier,
    wrap: Boolean = false,
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = 9.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.sp,
    softWrap = wrap,
    maxLines = if (wrap) Int.MAX_VALUE else 1,
)

internal const val TITLE_MAX_LINES = 2

private const val STALE_ALPHA = 0.45f

private const val PRICE_FADE_MS = 250

private const val PRICE_SLOT_TEMPLATE_RUB = 999

private const val STALE_TAP_LABEL = "обновить места"

private val Brand = Color(0xFF00FFA3)

private val Amber = Color(0xFFFFB800)

/**
 * Pure white at 90% alpha, used for row titles.
 */
private val Ink = Color(0xFFFFFFFF).copy(alpha = 0.9f)

private val Zinc400 = Color(0xFFA1A1AA)

private val Zinc500 = Color(0xFF71717A)

private val SeatIconBg = Color(0x0DFFFFFF)

private val SeatIconBorder = Color(0x0FFFFFFF)

private val OwnIconBorder = Color(0x4000FFA3)

private val SeatDivider = Color(0x0AFFFFFF)

private val Zinc300 = Color(0xFFD4D4D8)

/**
 * White at 4% alpha; paired with CalmOutline for the neutral "free" and non-refused note surfaces.
 */
private val CalmSurface = Color.White.copy(alpha = 0.04f)

private val CalmOutline = Color.White.copy(alpha = 0.08f)

private val Danger = Color(0xFFEF4444)

private val SeatsLine = Color(0x4D00FFA3)

private val FactsDivider = Color(0x0DFFFFFF)

private val UNLINK_ICON_SIZE = 36.dp

private const val PROGRAM_UNLINK_TITLE = "Отвязать устройство?"

private const val GUEST_UNLINK_TITLE = "Отвязать гостя?"

/**
 * An 8 dp spacer above a full-width 1 dp divider line.
 */
@Composable
fun SubscriptionDatesDivider() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(FactsDivider)
                .testTag("subscription_card_dates_line"),
        )
    }
}

/**
 * Draws a 22×15 dp payment-method tile whose background and shape come from methodFace. A thumb
 * with a null mark shows only the face. Otherwise the mark is drawn in the ink that markInkOn
 * picks for that face and mark, at the height set by thumbMarkHeight.
 */
@Composable
fun MethodThumbView(thumb: MethodThumb) {
    Box(
        modifier = Modifier
            .size(22.dp, 15.dp)
            .testTag("subscription_method_thumb")
            .methodFace(thumb.face, RoundedCornerShape(4.dp), 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        thumb.mark?.let { mark ->
            val ink = markInkOn(thumb.face, mark)
            PaymentMark(mark, ink, thumbMarkHeight(mark))
        }
    }
}

// Mark height inside the 22×15 thumbnail.
private fun thumbMarkHeight(mark: PayMark): Dp = when (mark) {
    // This `when` has no else branch, so adding a PayMark entry will not compile until it gets a
    // height here.
    PayMark.SBP -> 10.dp
    PayMark.SBER_PAY -> 6.dp
    PayMark.T_PAY -> 6.dp
    PayMark.CARD -> 8.dp
}

/**
 * Seat list with per-row unlink confirms. Callers supply ids of in-flight operations
 * (unlinkingDeviceId, unlinkingProgramId, unlinkingGiftId, hidingId, relinkingProgramId), which
 * only mark prompts or rows as busy; they do not change which prompt is open. The callbacks fire
 * only after a confirm is accepted, except onRestoreProgram, onSlotAction and onOpenSupport, which
 * run on a single tap. Error, gift and refresh notes appear in that order below the rows whenever
 * their strings or objects are non-null.
 */
@Composable
fun SeatsBlock(
    seats: SeatsView,
    unlinkingDeviceId: Int? = null,
    deviceUnlinkError: String? = null,
    onUnlinkDevice: (Int) -> Unit = {},
    onDismissUnlinkError: () -> Unit = {},
    unlinkingProgramId: Int? = null,
    onUnlinkProgram: (Int) -> Unit = {},
    slotFromPrice: Int? = null,
    onSlotAction: (SlotAction) -> Unit = {},
    unlinkingGiftId: Int? = null,
    // gift: transient note, and the unlink of a gifted seat.
    giftNote: GiftNote? = null,
    onUnlinkGift: (Seat.GiftedDays) -> Unit = {},
    onDismissGiftNote: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    seatsNote: String? = null,
    onStaleSeatTap: () -> Unit = {},
    hidingId: Int? = null,
    relinkingProgramId: Int? = null,
    onRestoreProgram: (Int) -> Unit = {},
    // Confirms hiding an unlinked row through the hide prompt.
    onHideProgram: (Int) -> Unit = {},
) {
    // Id of the guest seat whose unlink confirm is armed. The next three hold the same for a gift,
    // a program and a hidden row. Arming one does not clear the others. If several are set, the
    // `when` that builds the prompt picks guest first, then gift, then program, then hide.
    val confirmingId = remember { mutableStateOf<Int?>(null) }
    val confirmingProgramId = remember { mutableStateOf<Int?>(null) }
    val confirmingGiftId = remember { mutableStateOf<Int?>(null) }
    val confirmingHideId = remember { mutableStateOf<Int?>(null) }
    // Row bounds, keyed `d<id>` / `g<id>` / `p<id>` / hide keys, so a prompt can be
    // anchored to its own row.
    val rowRects = remember { mutableStateMapOf<String, Rect>() }
    // Records the row's bounds in root coordinates, writing only when they changed.
    fun Modifier.rowAt(key: String): Modifier = onGloballyPositioned { c ->
        val rect = c.boundsInRoot()
        // rowRects is snapshot state, so every write recomposes its readers. Writing only on
        // change keeps repeated layout passes with the same bounds from looping recomposition.
        if (rowRects[key] != rect) rowRects[key] = rect
    }
    // Clear confirm-arming when a gift note lands.
    LaunchedEffect(giftNote) {
        // A gift note of kind CHANGED leaves the gift confirm open, while any other kind closes
        // it. Any note at all closes the hide confirm.
        if (giftNote != null && giftNote.kind != GiftNote.Kind.CHANGED) confirmingGiftId.value = null
        if (giftNote != null) confirmingHideId.value = null
    }
    // An unlink error closes the guest and program confirms. The gift and hide confirms stay as
    // they are.
    LaunchedEffect(deviceUnlinkError) {
        if (deviceUnlinkError != null) {
            confirmingId.value = null
            confirmingProgramId.value = null
        }
    }
    // Fresh data means live. Every action below is routed through seatsBlockLiveOr with this flag.
    val live = !seats.stale
    // A non-null host means the popup is painted by the host rather than inline.
    val host = LocalSeatsUnlinkHost.current
    // Resolve the one open confirm into a prompt.
    val guest = confirmingId.value?.let { g ->
        seats.seats.filterIsInstance<Seat.Guest>().firstOrNull { it.unlinkId == g }
    }
    // The gift is found again on each composition and kept only while giftCanUnlink still holds.
    // If it stops holding, no gift prompt shows even though confirmingGiftId is still set.
    val days = confirmingGiftId.value?.let { g ->
        seats.seats.filterIsInstance<Seat.GiftedDays>()
            .firstOrNull { it.giftId == g }
            ?.takeIf { giftCanUnlink(it) }
    }
    // If the program is no longer in seats.seats, this is null and no program prompt shows. The
    // armed id remains until cancelled.
    val program = confirmingProgramId.value?.let { p ->
        seats.seats.filterIsInstance<Seat.Program>().firstOrNull { it.programId == p }
    }
    // programId is nullable on Seat.Program, so the prompt also needs this non-null copy for its
    // key and its onConfirm.
    val programId = program?.programId
    // The hide confirm looks in seats.unlinked, not in seats.seats, because hide applies only to
    // rows that are already unlinked.
    val hideRow = confirmingHideId.value?.let { h ->
        seats.unlinked.firstOrNull { it.programId == h }
    }
    // Keys follow the rowAt keys, so a guest with unlinkId 7 gets key "d7" and the bounds stored
    // under rowRects["d7"]. Rect.Zero is only a fallback for a row that has not been measured yet.
    // The host is never given such a prompt, because of the SideEffect below.
    val prompt: SeatUnlinkPrompt? = when {
        // busy is true while this guest's unlinkId equals unlinkingDeviceId. A guest with a null
        // unlinkId never invokes onUnlinkDevice.
        guest != null -> SeatUnlinkPrompt(
            key = "d${guest.unlinkId}", row = rowRects["d${guest.unlinkId}"] ?: Rect.Zero,
            title = "Отвязать гостя?",
            rowSubtitle = guestSubtitle(guest.joinedAt),
            rowTitle = guestTitle(guest.modelName, guest.model, guest.deviceId),
            busy = guest.unlinkId == unlinkingDeviceId,
            onCancel = { confirmingId.value = null; onDismissUnlinkError() },
            onConfirm = { guest.unlinkId?.let { onUnlinkDevice(it) } },
        )
        // busy compares against unlinkingGiftId. Cancel also dismisses any gift note. Confirm
        // passes the whole GiftedDays seat, not just its id.
        days != null -> SeatUnlinkPrompt(
            key = "g${days.giftId}", row = rowRects["g${days.giftId}"] ?: Rect.Zero,
            title = "Отвязать гостя?",
            rowSubtitle = guestSubtitle(days.joinedAt),
            rowTitle = guestTitle(days.modelName, days.model, null),
            busy = days.giftId == unlinkingGiftId,
            onCancel = { confirmingGiftId.value = null; onDismissGiftNote() },
            onConfirm = { onUnlinkGift(days) },
        )
        // The programId check smart-casts the id to non-null for the key and for onUnlinkProgram.
        program != null && programId != null -> SeatUnlinkPrompt(
            key = "p$programId", row = rowRects["p$programId"] ?: Rect.Zero,
            title = "Отвязать устройство?",
            rowSubtitle = programSubtitle(program),
            rowTitle = programTitle(program.appName, program.modelName, program.model),
            busy = programId == unlinkingProgramId,
            onCancel = { confirmingProgramId.value = null; onDismissUnlinkError() },
            onConfirm = { onUnlinkProgram(programId) },
        )
        // busy here is true while any hide is running (hidingId non-null), not only this row's.
        // The bounds are looked up under hideKey, the same key its row registered.
        hideRow != null -> hidePrompt(
            hideRow,
            rowRects[hideKey(hideRow.programId)] ?: Rect.Zero,
            hidingId != null,
            { confirmingHideId.value = null },
            { onHideProgram(hideRow.programId) },
        )
        else -> null
    }
    // Hand the prompt to the host once its row has been measured; clear it on dispose.
    if (host != null) {
        // Runs after each successful composition. On the first pass rowRects is still empty, so
        // spec becomes null. The layout pass then fills rowRects, that state write recomposes, and
        // on the next pass the prompt is published with real bounds.
        SideEffect {
            host.spec = if (prompt == null || prompt.key !in rowRects) null else prompt
        }
        // Keyed on host. When the block leaves composition, or the host instance changes, the old
        // host's spec is cleared so it stops showing a prompt from this block.
        DisposableEffect(host) {
            onDispose { host.spec = null }
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SeatsLine)
                .testTag("subscription_card_seats_line"),
        )
        // Header: caption and counter.
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Caption("МЕСТА ДЛЯ УСТРОЙСТВ", modifier = Modifier.weight(1f))
            // The counter string comes ready-made from SeatsView. Only its colour switches, to
            // Amber when isOverflow.
            Text(
                seats.counter,
                color = if (seats.isOverflow) Amber else Brand,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 0.3.sp,
                softWrap = false, maxLines = 1,
            )
        }
        Spacer(Modifier.height(4.dp))
        // A hairline goes before each row except the first, so three seats get two dividers.
        seats.seats.forEachIndexed { i, seat ->
            if (i > 0) {
                Box(    // hairline between seat rows
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(SeatDivider),
                )
            }
            when (seat) {
                is Seat.Own -> SeatRow(
                    icon = Icons.Outlined.PhoneAndroid, tint = Brand, pendingBorder = OwnIconBorder,
                    title = "Это устройство",
                    subtitle = "с него вы смотрите сейчас",
                    trailing = "ВЫ",
                )
                is Seat.Guest -> {
                    // seatAvatar maps the device kind to the icon, test tag and accessibility
                    // label used below.
                    val avatar = seatAvatar(seat.deviceKind)
                    // Unlink arms a confirm (confirmingId) rather than acting on tap.
                    val guestId = seat.unlinkId
                    // A guest without an unlinkId gets no action button. Whether a tap arms the
                    // confirm or calls onStaleSeatTap is left to seatsBlockLiveOr, given live.
                    val guestAction = guestId?.let { id ->
                        "Отвязать" to seatsBlockLiveOr(live,
                            onStaleSeatTap,
                            { confirmingId.value = id },
                        )
                    }
                    // unlinkEnabled receives seats.stale, which SeatUnlinkIcon uses as `imminent`:
                    // the button fades and gets the refresh click label while data is stale. A
                    // null unlinkId gives the key "dnull", which no prompt uses because such a
                    // guest cannot arm a confirm.
                    SeatRow(
                        icon = avatar.icon, tint = Zinc400, pendingBorder = SeatIconBorder,
                        title = guestTitle(seat.modelName, seat.model, seat.deviceId),
                        subtitle = guestSubtitle(seat.joinedAt),
                        trailing = null,
                        testId = avatar.tag, trailingDescription = avatar.label,
                        onUnlink = guestAction,
                        unlinkEnabled = seats.stale,
                        // position source for this row's inline prompt
                        modifier = Modifier.rowAt("d${seat.unlinkId}"),
                    )
                    // Without a host, the prompt is shown inline under its row.
                    if (host == null && prompt != null && prompt.key == "d${seat.unlinkId}") {
                        // Shown only when there is no host and the resolved prompt belongs to this
                        // row's key.
                        SeatsUnlinkInline(prompt)
                    }
                }
                is Seat.GiftedDays -> {
                    // A gifted seat offers an action only when it can be unlinked.
                    val canUnlink = giftCanUnlink(seat)
                    val avatar = seatAvatar(seat.deviceKind)
                    // giftButtonLabel supplies the button text for gifts, unlike the fixed label
                    // on guest and program rows. On fresh data the tap first dismisses any showing
                    // gift note, then arms this gift's confirm.
                    val giftAction = if (canUnlink) {
                        giftButtonLabel(seat) to seatsBlockLiveOr(live,
                            onStaleSeatTap,
                            {
                                onDismissGiftNote()
                                confirmingGiftId.value = seat.giftId
                            },
                        )
                    } else null
                    // deviceId is passed as null, so gift titles depend only on modelName and
                    // model.
                    SeatRow(
                        icon = avatar.icon, tint = Zinc400, pendingBorder = SeatIconBorder,
                        title = guestTitle(seat.modelName, seat.model, null),
                        subtitle = guestSubtitle(seat.joinedAt),
                        trailing = null,
                        testId = avatar.tag, trailingDescription = avatar.label,
                        onUnlink = giftAction,
                        unlinkEnabled = seats.stale,
                        modifier = Modifier.rowAt("g${seat.giftId}"),
                    )
                    if (host == null && prompt != null && prompt.key == "g${seat.giftId}") {
                        SeatsUnlinkInline(prompt)
                    }
                }
                is Seat.Program -> {
                    val avatar = seatAvatar(seat.deviceKind)
                    // A program with no programId gets no unlink button; its row registers under
                    // "pnull".
                    val programId = seat.programId
                    val programAction = programId?.let { id ->
                        "Отвязать" to seatsBlockLiveOr(live,
                            onStaleSeatTap,
                            { confirmingProgramId.value = id },
                        )
                    }
                    SeatRow(
                        icon = avatar.icon, tint = Zinc400, pendingBorder = SeatIconBorder,
                        title = programTitle(seat.appName, seat.modelName, seat.model),
                        subtitle = programSubtitle(seat),
                        trailing = null,
                        testId = avatar.tag, trailingDescription = avatar.label,
                        onUnlink = programAction,
                        unlinkEnabled = seats.stale,
                        // position source for this row's inline prompt
                        modifier = Modifier.rowAt("p${seat.programId}"),
                    )
                    // Inline prompt for a program row, on the same rule as the guest and gift
                    // rows.
                    if (host == null && prompt != null && prompt.key == "p${seat.programId}") {
                        SeatsUnlinkInline(prompt)
                    }
                }
            }
        }
        // Unlinked programs, listed below the seats.
        UnlinkedSeatRows(
            rows = seats.unlinked,
            liveSteps = seats.seats.mapNotNull { liveSeatSteps(it) },
            relinkingId = relinkingProgramId,
            onRestore = { id -> seatsBlockLiveOr(live, onStaleSeatTap, { onRestoreProgram(id) })() },
            onHide = { row ->
                seatsBlockLiveOr(live, onStaleSeatTap, {
                    // As with gifts, any gift note is dismissed before the hide confirm is armed.
                    // seatsBlockLiveOr returns a lambda, and the trailing () invokes it at once.
                    onDismissGiftNote()
                    confirmingHideId.value = row.programId
                })()
            },
        ) { row, title, trailing ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SeatDivider),
            )
            // The content lambda runs once per unlinked row. UnlinkedSeatRows supplies the display
            // title and the trailing slot content.
            val avatar = seatAvatar(row.deviceKind)
            // Unlinked rows are drawn at 45% alpha and have no unlink button. Screen readers get
            // the full programTitle as the title's description instead of the visible title.
            SeatRow(
                icon = avatar.icon, tint = Zinc400, pendingBorder = SeatIconBorder,
                title = title,
                subtitle = unlinkedSubtitle(row.unlinkedAt),
                trailing = null,
                testId = avatar.tag, trailingDescription = avatar.label,
                modifier = Modifier.rowAt(hideKey(row.programId)),
                alpha = 0.45f,
                titleContentDescription = programTitle(row.appName, row.modelName, row.model),
                trailingContent = trailing,
            )
            // The hide prompt opens inline under the unlinked row it was armed from.
            if (host == null && prompt != null && prompt.key == hideKey(row.programId)) {
                SeatsUnlinkInline(prompt)
            }
        }
        // Error text comes from the caller. It also closed the guest and program confirms through
        // the effect above.
        if (deviceUnlinkError != null) {
            Spacer(Modifier.height(10.dp))
            SeatsErrorNote(deviceUnlinkError)
        }
        // onOpenSupport is wired to the note's support button, which appears only when
        // note.support is set.
        if (giftNote != null) {
            Spacer(Modifier.height(10.dp))
            GiftNoteView(giftNote, onOpenSupport)
        }
        if (seatsNote != null) {
            Spacer(Modifier.height(10.dp))
            SeatsRefreshNote(seatsNote)
        }
        // slotActionOf decides whether any action applies. With null there is no spacer and no
        // row. Taps on stale data go to onStaleSeatTap.
        slotActionOf(seats)?.let { action: SlotAction ->
            Spacer(Modifier.height(10.dp))
            SlotActionRow(
                action, slotFromPrice, seats.stale,
                seatsBlockLiveOr(live, onStaleSeatTap, { onSlotAction(action) }),
            )
        }
    }
}

/**
 * The badge uses this colour at full strength for its text and at lower alpha for its fill and
 * border.
 */
// Цвета строк устройств.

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
    // The caller's modifier, which carries rowAt, sits on this outer Column. The recorded bounds
    // therefore cover the whole row, not just the icon or the text.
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
            // alphaMod comes first in the chain, so reduced alpha dims the tile's background,
            // border and glyph together.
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
                // The glyph carries no description of its own; the tile's semantics above supply
                // one when trailingDescription is set.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = tint,
                )
            }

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
                // Titles may take two lines, while the subtitle below is held to one; both end in
                // an ellipsis.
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

            // The badge sits outside alphaMod, so it stays fully opaque even on faded rows. Only
            // the Own seat passes a badge ("ВЫ").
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
                Spacer(Modifier.width(8.dp))
                // This slot is invoked inside the Row, so whatever it emits is laid out
                // horizontally between the badge and the unlink button.
                trailingContent()
            }

            if (onUnlink != null) {
                Spacer(Modifier.width(8.dp))
                // unlinkEnabled is passed as `imminent`, so true fades the button and changes its
                // click label. The click still calls the lambda from the pair.
                SeatUnlinkIcon(onUnlink, unlinkEnabled)
            }
        }
    }
}


/** Calm surface fill + outline. */

/**
 * A compact slot-action row — icon + caption + optional price + chevron.
 * Both actions share this anatomy so the safety affordance and the expansion
 * affordance are unambiguous, at lower visual weight than a full button.
 */
@Composable
private fun SlotActionRow(
    action: SlotAction,
    priceRub: Int?,
    stale: Boolean,
    onClick: () -> Unit,
) {
    // SlotAction is matched as either PayOverflow or AddSeat. The caption `when` below handles
    // only these two.
    val isOverflow = action is SlotAction.PayOverflow
    val isAddSeat = action is SlotAction.AddSeat
    // When free slots cover a pure-add, the row gets a neutral "free"
    // treatment — same anatomy, calm surface and outline, zinc-400 icon.
    val isFree = isAddSeat && (action as SlotAction.AddSeat).free > 0
    // Overflow (a real payment obligation) is amber; the add action is the
    // brand accent. A free add softens its icon to zinc-400.
    val accent = if (isOverflow) Amber else Brand
    // Example: AddSeat with free = 2 is "free", giving a Zinc400 icon and calm surface. AddSeat
    // with free = 0 gets Brand; PayOverflow gets Amber.
    val iconTint = if (isFree) Zinc400 else accent

    // Fade the whole row while the seat data is stale.
    val rowAlpha by animateFloatAsState(
        targetValue = if (stale) 0.45f else 1f,
        animationSpec = tween(durationMillis = 250),
        label = "staleSlotAction",
    )

    // The fade is applied through graphicsLayer before the clip, background and border, so the
    // whole row, outline included, dims when stale.
    val rowModifier = Modifier
        .graphicsLayer { alpha = rowAlpha }
        .fillMaxWidth()
        .defaultMinSize(minHeight = 52.dp)

    // The click target is the whole row. onClick was already chosen by seatsBlockLiveOr, so this
    // only swaps the accessibility click label when stale.
    Row(
        modifier = rowModifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isFree) CalmSurface else accent.copy(alpha = 0.06f)
            )
            .border(
                1.dp,
                if (isFree) CalmOutline else accent.copy(alpha = 0.28f),
                RoundedCornerShape(14.dp),
            )
            .clickable(
                onClickLabel = if (stale) "обновить места" else null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(SeatIconBg)
                .border(
                    1.dp,
                    if (isFree) SeatIconBorder else accent.copy(alpha = 0.25f),
                    RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon follows the same split: an error glyph for overflow, a plus for adding.
            Icon(
                imageVector = if (isOverflow) Icons.Outlined.ErrorOutline else Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (isOverflow) "Оплатить занятые места" else "Добавить место",
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // Counts go through slotWord. PayOverflow with over = 3 reads slotWord(3) followed by
            // the fixed suffix. AddSeat shows the free count when free > 0, otherwise fixed text.
            val caption = when (action) {
                is SlotAction.PayOverflow ->
                    "${slotWord(action.over)} сверх оплаченного · или отвяжите лишних"
                is SlotAction.AddSeat ->
                    if (action.free > 0) "сейчас свободно ${slotWord(action.free)}"
                    else "для ещё одного устройства"
            }
            Text(
                text = caption,
                color = Zinc500,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
        // The price fades in; an invisible placeholder sized for a wide price
        // keeps the row width stable when the price appears or disappears.
        val priceAlpha by animateFloatAsState(
            targetValue = if (priceRub != null) 1f else 0f,
            animationSpec = tween(durationMillis = 250),
            label = "slotPrice",
        )
        Spacer(Modifier.width(8.dp))
        // Both texts stack in this Box, which takes the width of its widest child.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Invisible placeholder sized to "от 999 ₽". Its semantics are cleared so screen
            // readers skip it, and it keeps the column at least that wide whether or not a price
            // is shown.
            Text(
                text = slotPriceText(999),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier
                    .alpha(0f)
                    .clearAndSetSemantics { },
            )
            // The price Text exists only while priceRub is non-null. When a price arrives,
            // priceAlpha animates from 0 to 1 and the fade is visible; when it is removed, the
            // Text leaves at once.
            if (priceRub != null) {
                Text(
                    text = slotPriceText(priceRub),
                    color = if (isFree) Zinc300 else accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.graphicsLayer { alpha = priceAlpha },
                )
            }
        }
        // A decorative chevron at 30% white with no description; the row's click label and text
        // carry the meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = 0.30f),
        )
    }
}

@Composable
private fun SeatsRefreshNote(s: String) {
    // A polite live region, so accessibility services announce a changed refresh note without
    // interrupting current speech.
    Text(
        text = s,
        color = Zinc400,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/** Price label in the form "от N ₽". */
private fun slotPriceText(rub: Int): String = "от $rub ₽"

@Composable
private fun SeatsErrorNote(s: String) {
    // mergeDescendants joins the fixed heading and the caller's detail into one announcement. The
    // live region re-announces it when the text changes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
            .clip(RoundedCornerShape(14.dp))
            .background(Danger.copy(alpha = 0.06f))
            .border(1.dp, Danger.copy(alpha = 0.30f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Не удалось отвязать устройство",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = s,
            color = Zinc400,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/** Заметка о подарке; отказ подсвечивается красным и получает заголовок. */
@Composable
private fun GiftNoteView(note: GiftNote, onClick: () -> Unit) {
    // Only REFUSED notes get the red styling and a heading. Every other kind, CHANGED included,
    // uses the calm surface.
    val refused = note.kind == GiftNote.Kind.REFUSED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (refused) Danger.copy(alpha = 0.06f) else CalmSurface)
            .border(1.dp, if (refused) Danger.copy(alpha = 0.3f) else CalmOutline, RoundedCornerShape(14.dp))
            .padding(12.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (refused) {
            // note.heading overrides the built-in heading. A null heading falls back to the fixed
            // text.
            Text(
                text = note.heading ?: "Не удалось отвязать подарок",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            text = note.text,
            color = if (refused) Zinc400 else Zinc300,
            fontSize = if (refused) 11.sp else 12.sp,
            lineHeight = 15.sp
        )
        // The support button is a 40 dp-min box whose click calls onClick; SeatsBlock passes
        // onOpenSupport there.
        if (note.support) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .defaultMinSize(minHeight = 40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Написать в поддержку",
                    color = Zinc300,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Round unlink button. The pair's first value becomes its content description (for example
 * "Отвязать" or a giftButtonLabel result), and the second is the click action.
 */
@Composable
private fun SeatUnlinkIcon(
    pair: Pair<String, () -> Unit>,
    imminent: Boolean = false
) {
    val (label, onClick) = pair
    // Over 250 ms, the button animates to 45% alpha when imminent and back to full otherwise.
    val alpha by animateFloatAsState(
        targetValue = if (imminent) 0.45f else 1f,
        animationSpec = tween(250),
        label = "staleSeatAction",
    )
    // graphicsLayer is first in the chain, so the fade covers the circle's fill and border as well
    // as the glyph.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .graphicsLayer { this.alpha = alpha }
            .size(UNLINK_ICON_SIZE)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape)
            .clickable(
                onClickLabel = if (imminent) "обновить места" else null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
    ) {
        // The glyph is drawn by unlinkGlyph into a 16 dp canvas rather than taken from an icon
        // set.
        Canvas(Modifier.size(16.dp)) {
            unlinkGlyph(Zinc300)
        }
    }
}

/**
 * Matching ignores case and surrounding spaces, so " PC " gives PC. Null, blank or any other value
 * gives UNKNOWN.
 */
internal fun seatAvatar(deviceKind: String?): SeatAvatar = when (deviceKind?.trim()?.lowercase()) {
    "pc" -> SeatAvatar.PC
    "phone" -> SeatAvatar.PHONE
    else -> SeatAvatar.UNKNOWN
}

/** Действие строки мест: на свежих данных — [action], на устаревших — [onStale] (обновить места). */
internal fun seatsBlockLiveOr(live: Boolean, onStale: () -> Unit, action: () -> Unit): () -> Unit =
    if (live) action else onStale
