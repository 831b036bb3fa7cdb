/*
 * Models the kinds of seat a subscription can hold as a closed set, so a `when` over a `Seat`
 * needs no else branch; every field other than `place` is nullable, so missing data stays null.
 */
package ru.valvotra.vpn.ui.compose.subscription

/**
 * Место в подписке.
 */
sealed interface Seat {
    /** «Мой компьютер». */
    data object Own : Seat

    /**
     * `place` falls back to `ProgramPlace.SEAT` when not given.
     */
    data class Program(
        val programId: Int? = null,
        val appName: String? = null,
        val modelName: String? = null,
        val model: String? = null,
        val deviceKind: String? = null,
        val joinedAt: String? = null,
        val place: ProgramPlace = ProgramPlace.SEAT,
    ) : Seat

    data class GiftedDays(
        val joinedAt: String? = null,
        val giftedDays: Int? = null,
        val giftId: Int? = null,
        val leftSeconds: Long? = null,
        val state: String? = null,
        val words: String? = null,
        val modelName: String? = null,
        val model: String? = null,
        val deviceKind: String? = null,
    ) : Seat

    /**
     * `deviceId` and `joinedAt` have no defaults, so callers must pass them, even if only as null.
     */
    data class Guest(
        val deviceId: String?,
        val joinedAt: String?,
        val model: String? = null,
        val lastSeenAt: String? = null,
        val unlinkId: Int? = null,
        val modelName: String? = null,
        val deviceKind: String? = null,
    ) : Seat
}
