package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Alpha 0x0F is 15/255, about 6% white.
 */
private val SeatIconBorder = Color(0x0FFFFFFF)
/**
 * Alpha 0x40 is 64/255, about 25% of the brand green.
 */
private val OwnIconBorder = Color(0x4000FFA3)
@Composable
fun SeatsBlock(
    seats: SeatsView,
    selectedId: Int? = null,
    unlinkError: String? = null,
    onUnlinkGuest: (Int) -> Unit = {},
    onUnlinkGuestCancel: () -> Unit = {},
    unlinkingProgramId: Int? = null,
    onUnlinkProgram: (Int) -> Unit = {},
    slotActionId: Int? = null,
    onSlotAction: (SlotAction) -> Unit = {},
    giftUnlinkingId: Int? = null,
    // gift: transient note, and the unlink of a gifted seat.
    giftNote: GiftNote? = null,
    onGiftUnlink: (Seat.GiftedDays) -> Unit = {},
    onGiftNoteClear: () -> Unit = {},
    onGiftDismiss: () -> Unit = {},
    refreshError: String? = null,
    onRefresh: () -> Unit = {},
    hidingId: Int? = null,
    onUnlinkedRowClick: (Int) -> Unit = {},
    // Confirms hiding an unlinked row through the hide prompt.
    onHideRow: (Int) -> Unit = {},
) {
    // Each confirm holds only an id, not a seat, so it is looked up again against fresh data on
    // every composition.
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
        // Skipping equal bounds avoids a state write on every layout pass. Since prompt reads this
        // map, each write would trigger another recomposition.
        if (rowRects[key] != rect) rowRects[key] = rect
    }
    // Clear confirm-arming when a gift note lands.
    LaunchedEffect(giftNote) {
        // A CHANGED note leaves the gift confirm armed, while every other note disarms it. Any
        // note disarms the hide confirm.
        if (giftNote != null && giftNote.kind != GiftNote.Kind.CHANGED) confirmingGiftId.value = null
        if (giftNote != null) confirmingHideId.value = null
    }
    // Only the guest and program confirms are disarmed by an unlink error; the gift and hide
    // confirms are left as they are.
    LaunchedEffect(unlinkError) {
        if (unlinkError != null) {
            confirmingId.value = null
            confirmingProgramId.value = null
        }
    }
    // Stale seats stay listed but dimmed, and their actions go through seatsBlockLiveOr with live
    // false.
    val live = !seats.stale
    // A non-null host means the popup is painted by the host rather than inline.
    val host = LocalSeatsUnlinkHost.current
    // Resolve the one open confirm into a prompt.
    val guest = confirmingId.value?.let { g ->
        seats.seats.filterIsInstance<Seat.Guest>().firstOrNull { it.unlinkId == g }
    }
    // A gifted seat that can no longer be unlinked resolves to null, so an armed id for it shows
    // no prompt.
    val days = confirmingGiftId.value?.let { g ->
        seats.seats.filterIsInstance<Seat.GiftedDays>()
            .firstOrNull { it.giftId == g }
            ?.takeIf { giftCanUnlink(it) }
    }
    val program = confirmingProgramId.value?.let { p ->
        seats.seats.filterIsInstance<Seat.Program>().firstOrNull { it.programId == p }
    }
    val programId = program?.programId
    val hideRow = confirmingHideId.value?.let { h ->
        seats.unlinked.firstOrNull { it.programId == h }
    }
    // Order sets precedence: guest, then gift, then program, then hide. If several confirm ids are
    // set at once, only the first resolved one shows.
    val prompt: SeatUnlinkPrompt? = when {
        // confirm is true while this guest's unlinkId equals selectedId. A guest with a null
        // unlinkId never invokes onUnlinkGuest.
        guest != null -> SeatUnlinkPrompt(
            key = "d${guest.unlinkId}", anchor = rowRects["d${guest.unlinkId}"] ?: Rect.Zero,
            title = "Отвязать гостя?",
            subtitle = guestSubtitle(guest.joinedAt),
            label = guestTitle(guest.modelName, guest.model, guest.deviceId),
            confirm = guest.unlinkId == selectedId,
            onCancel = { confirmingId.value = null; onUnlinkGuestCancel() },
            onConfirm = { guest.unlinkId?.let { onUnlinkGuest(it) } },
        )
        days != null -> SeatUnlinkPrompt(
            key = "g${days.giftId}", anchor = rowRects["g${days.giftId}"] ?: Rect.Zero,
            title = "Отвязать гостя?",
            subtitle = guestSubtitle(days.joinedAt),
            label = guestTitle(days.modelName, days.model, null),
            confirm = days.giftId == giftUnlinkingId,
            onCancel = { confirmingGiftId.value = null; onGiftNoteClear() },
            onConfirm = { onGiftUnlink(days) },
        )
        // programId is captured as a non-null Int so the callbacks below use it directly.
        program != null && programId != null -> SeatUnlinkPrompt(
            key = "p$programId", anchor = rowRects["p$programId"] ?: Rect.Zero,
            title = "Отвязать устройство?",
            subtitle = programSubtitle(program),
            label = programTitle(program.appName, program.modelName, program.model),
            confirm = programId == unlinkingProgramId,
            onCancel = { confirmingProgramId.value = null; onUnlinkGuestCancel() },
            onConfirm = { onUnlinkProgram(programId) },
        )
        // The busy flag is true while any hide is in flight, not only this row's.
        hideRow != null -> hidePrompt(
            hideRow,
            rowRects[hideKey(hideRow.programId)] ?: Rect.Zero,
            hidingId != null,
            { confirmingHideId.value = null },
            { onHideRow(hideRow.programId) },
        )
        else -> null
    }
    // Hand the prompt to the host once its row has been measured; clear it on dispose.
    if (host != null) {
        SideEffect {
            // The prompt is withheld until its row has reported bounds, so the host never anchors
            // it at Rect.Zero. SideEffect runs after every applied composition, so the host always
            // sees the latest prompt or null.
            host.setSpec(if (prompt == null || prompt.key !in rowRects) null else prompt)
        }
        DisposableEffect(host) {
            // Clears the host's prompt when the block leaves composition or the host changes, so
            // no popup outlives its rows.
            onDispose { host.setSpec(null) }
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
            Caption("МЕСТА ДЛЯ УСТРОЙСТВ", modifier = Modifier.weight(1f), compact = true)
            // The counter turns amber while isOverflow is set, and uses the brand colour
            // otherwise.
            Text(
                seats.counter,
                color = if (seats.isOverflow) Amber else Brand,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 0.3.sp,
                softWrap = false, maxLines = 1,
            )
        }
        Spacer(Modifier.height(4.dp))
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
                    icon = Icons.Outlined.PhoneAndroid, iconTint = Brand, iconBorder = OwnIconBorder,
                    title = "Это устройство",
                    subtitle = "с него вы смотрите сейчас",
                    badge = "ВЫ",
                )
                is Seat.Guest -> {
                    val avatar = seatAvatar(seat.deviceKind)
                    // Unlink arms a confirm (confirmingId) rather than acting on tap.
                    val guestId = seat.unlinkId
                    // A guest without an unlinkId gets no action button. Whether a tap arms the
                    // confirm or calls onRefresh is left to seatsBlockLiveOr, given live.
                    val guestAction = guestId?.let { id ->
                        "Отвязать" to seatsBlockLiveOr(live,
                            onRefresh,
                            { confirmingId.value = id },
                        )
                    }
                    SeatRow(
                        icon = avatar.icon, iconTint = Zinc400, iconBorder = SeatIconBorder,
                        title = guestTitle(seat.modelName, seat.model, seat.deviceId),
                        subtitle = guestSubtitle(seat.joinedAt),
                        badge = null,
                        tag = avatar.tag, label = avatar.label,
                        action = guestAction,
                        dimmed = seats.stale,
                        // position source for this row's inline prompt
                        modifier = Modifier.rowAt("d${seat.unlinkId}"),
                    )
                    // Without a host, the prompt is shown inline under its row.
                    if (host == null && prompt != null && prompt.key == "d${seat.unlinkId}") {
                        SeatsUnlinkInline(prompt)
                    }
                }
                is Seat.GiftedDays -> {
                    // A gifted seat offers an action only when it can be unlinked.
                    val canUnlink = giftCanUnlink(seat)
                    val avatar = seatAvatar(seat.deviceKind)
                    val giftAction = if (canUnlink) {
                        giftButtonLabel(seat) to seatsBlockLiveOr(live,
                            onRefresh,
                            {
                                // The note is cleared before arming. A note that stayed in place
                                // and later changed to a kind other than CHANGED would disarm this
                                // confirm.
                                onGiftNoteClear()
                                confirmingGiftId.value = seat.giftId
                            },
                        )
                    } else null
                    SeatRow(
                        icon = avatar.icon, iconTint = Zinc400, iconBorder = SeatIconBorder,
                        title = guestTitle(seat.modelName, seat.model, null),
                        subtitle = guestSubtitle(seat.joinedAt),
                        badge = null,
                        tag = avatar.tag, label = avatar.label,
                        action = giftAction,
                        dimmed = seats.stale,
                        modifier = Modifier.rowAt("g${seat.giftId}"),
                    )
                    if (host == null && prompt != null && prompt.key == "g${seat.giftId}") {
                        SeatsUnlinkInline(prompt)
                    }
                }
                is Seat.Program -> {
                    val avatar = seatAvatar(seat.deviceKind)
                    val programId = seat.programId
                    val programAction = programId?.let { id ->
                        "Отвязать" to seatsBlockLiveOr(live,
                            onRefresh,
                            { confirmingProgramId.value = id },
                        )
                    }
                    SeatRow(
                        icon = avatar.icon, iconTint = Zinc400, iconBorder = SeatIconBorder,
                        title = programTitle(seat.appName, seat.modelName, seat.model),
                        subtitle = programSubtitle(seat),
                        badge = null,
                        tag = avatar.tag, label = avatar.label,
                        action = programAction,
                        dimmed = seats.stale,
                        // position source for this row's inline prompt
                        modifier = Modifier.rowAt("p${seat.programId}"),
                    )
                    if (host == null && prompt != null && prompt.key == "p${seat.programId}") {
                        SeatsUnlinkInline(prompt)
                    }
                }
            }
        }
        // Unlinked programs, listed below the seats.
        UnlinkedSeatRows(
            rows = seats.unlinked,
            steps = seats.seats.mapNotNull { liveSeatSteps(it) },
            hideId = hidingId,
            onRowClick = { id -> seatsBlockLiveOr(live, onRefresh, { onUnlinkedRowClick(id) })() },
            onRowHide = { row ->
                seatsBlockLiveOr(live, onRefresh, {
                    // Same order as the gift button: clear the note, then arm the hide confirm.
                    onGiftNoteClear()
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
            val avatar = seatAvatar(row.deviceKind)
            SeatRow(
                icon = avatar.icon, iconTint = Zinc400, iconBorder = SeatIconBorder,
                title = title,
                subtitle = unlinkedSubtitle(row.unlinkedAt),
                badge = null,
                tag = avatar.tag, label = avatar.label,
                action = null,
                dimmed = false,
                modifier = Modifier.rowAt(hideKey(row.programId)),
                alpha = 0.45f,
                fullTitle = programTitle(row.appName, row.modelName, row.model),
                trailing = trailing,
            )
            if (host == null && prompt != null && prompt.key == hideKey(row.programId)) {
                SeatsUnlinkInline(prompt)
            }
        }
        if (unlinkError != null) {
            Spacer(Modifier.height(10.dp))
            SeatsErrorNote(unlinkError)
        }
        if (giftNote != null) {
            Spacer(Modifier.height(10.dp))
            GiftNoteView(giftNote, onGiftDismiss)
        }
        if (refreshError != null) {
            Spacer(Modifier.height(10.dp))
            SeatsRefreshNote(refreshError)
        }
        // The slot action row is shown only when slotActionOf yields an action; stale seats are
        // passed through so the row can reflect them.
        slotActionOf(seats)?.let { action: SlotAction ->
            Spacer(Modifier.height(10.dp))
            SlotActionRow(
                action, slotActionId, seats.stale,
                seatsBlockLiveOr(live, onRefresh, { onSlotAction(action) }),
            )
        }
    }
}
private val Brand = Color(0xFF00FFA3)
private val Amber = Color(0xFFFFB800)
private val Zinc400 = Color(0xFFA1A1AA)
/**
 * Alpha 0x4D is 77/255, about 30% of the brand green.
 */
private val SeatsLine = Color(0x4D00FFA3)
/**
 * Alpha 0x0A is 10/255, about 4% white.
 */
private val SeatDivider = Color(0x0AFFFFFF)
