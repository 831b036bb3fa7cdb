/*
 * IllegalStateException subtype with only a message, catchable apart from other failures.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

class MediaTooLarge(message: String) : IllegalStateException(message)
