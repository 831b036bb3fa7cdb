package ru.valvotra.vpn.ui.compose.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

// State readers and writers and the code-copy action used by the premium card composables.

private fun readInactiveFlag(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun writeInactiveFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun copyCodeToClipboard(clipboard: ClipboardManager, code: String, context: Context): Unit {
    // Replaces whatever the clipboard held; the code goes in as plain text with no styling.
    clipboard.setText(AnnotatedString(code))
    // Toast needs a thread with a Looper, so call this from the main thread.
    Toast.makeText(context, "\u041a\u043e\u0434 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d", Toast.LENGTH_SHORT).show()
}

/**
 * Reading value inside composition subscribes the caller, so it recomposes whenever this state
 * changes.
 */
private fun readAnimatedFloat(scale: State<Float>): Float {
    return scale.value
}

private fun readCardColor(color: State<Color>): Color {
    return color.value
}

private fun readActiveBoolean(isConCard: State<Boolean>): Boolean {
    return isConCard.value
}

private fun readActiveFloat(initConProgress: State<Float>): Float {
    return initConProgress.value
}

private fun writeActiveLong(animFrameTime: MutableLongState, longValue: Long) {
    // Writing longValue stores the Long without boxing.
    animFrameTime.longValue = longValue
}

private fun readInactiveBoolean(isProb: State<Boolean>): Boolean {
    return isProb.value
}

private fun readInactiveFloat(initProbProgress: State<Float>): Float {
    return initProbProgress.value
}
