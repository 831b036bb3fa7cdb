package ru.valvotra.vpn.ui.compose.subscription

/**
 * Plain data and callbacks for the subscription card, gathered into one parameter.
 */
data class CardControl(
    /** The "who pays, for whom" model. */
    val seats: SeatsView,
    /** "99 ₽ / месяц". */
    val planLabel: String,
    /** What auto-renewal will cost. */
    val renewalPrice: Int?,
    /** null = no payment method connected. */
    val methodLabel: String?,
    val methodThumb: MethodThumb? = null,
    /** "87A3". */
    val methodShort: MethodShort? = null,
    val autoRenew: Boolean,
    val onOpenPaymentMethods: () -> Unit,
    val unlinkingDeviceId: Int? = null,
    val deviceUnlinkError: String? = null,
    val onUnlinkDevice: (Int) -> Unit = {},
    val onDismissUnlinkError: () -> Unit = {},
    val unlinkingProgramId: Int? = null,
    val onUnlinkProgram: (Int) -> Unit = {},
    /** Price to buy a standalone slot instead; null = hidden. */
    val slotFromPrice: Int? = null,
    val onSlotAction: (SlotAction) -> Unit = {},
    // Giveaway actions for gifted seats.
    val unlinkingGiftId: Int? = null,
    val giftNote: GiftNote? = null,
    val onUnlinkGift: (Seat.GiftedDays) -> Unit = {},
    val onDismissGiftNote: () -> Unit = {},
    val onOpenSupport: () -> Unit = {},
    /** A stale-link note, or null. */
    val seatsNote: String? = null,
    val onStaleSeatTap: () -> Unit = {},
    // Recovery: [relinkingProgramId] is the program being restored (null = idle);
    // [onRestoreProgram] re-links it; [onHideProgram] hides the row.
    val relinkingProgramId: Int? = null,
    val onRestoreProgram: (Int) -> Unit = {},
    val onHideProgram: (Int) -> Unit = {},
)
