package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Глотает все события указателя, не давая им дойти до лежащих ниже элементов.
 */
fun Modifier.touchShield(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            // Never exits: the coroutine keeps awaiting events until the modifier leaves
            // composition, and a Unit key means it never restarts.
            while (true) {
                awaitPointerEvent()
            }
        }
    }
