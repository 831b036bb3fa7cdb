/*
 * Groups internal string constants that name device kinds, program seat states, gift states and
 * shared-device kinds, so each value is written once rather than repeated as a literal.
 */
package ru.valvotra.vpn.data.model

internal const val DEVICE_KIND_PC = "pc"
internal const val DEVICE_KIND_PHONE = "phone"
internal const val PROGRAM_SEAT_OWN = "own"
internal const val PROGRAM_SEAT_WAITING = "waiting"
/** Состояния подарка. */
internal const val GIFT_STATE_INACTIVE = "inactive"
internal const val GIFT_STATE_RUNNING = "running"
internal const val GIFT_STATE_SPENT = "spent"
internal const val GIFT_STATE_MANUAL = "manual"
/**
 * Unlike its neighbours, this constant is a field key, not a kind or state value.
 */
internal const val SHARED_DEVICE_UNLINK_ID_FIELD = "id"
internal const val SHARED_DEVICE_KIND_LINK = "link"
internal const val SHARED_DEVICE_KIND_PROGRAM = "program"
internal const val SHARED_DEVICE_KIND_STACK = "stack"
