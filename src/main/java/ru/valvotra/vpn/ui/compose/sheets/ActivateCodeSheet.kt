/*
 * Shows a modal sheet for entering an activation code. The sheet has a dark full-screen backdrop
 * that closes it on tap, and a centred card that slides in with a code field and an activate
 * button. The caller owns visibility, loading and error state. The sheet owns only the typed text,
 * which it clears each time it opens and passes to onActivate on a press. Input is upper-cased,
 * reduced to Latin letters and digits and capped at nine characters. A transition state keeps the
 * tree composed until the exit animation ends.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.errorRed
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.zinc400
import ru.valvotra.vpn.ui.compose.theme.zinc600

/**
 * Curve that moves fast at first and then flattens out, used only for the card's slide-in.
 */
private val EaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * Near-black gradient for the card; with no start or end given, linearGradient runs from the
 * top-left to the bottom-right of the painted area.
 */
private val CardBgGradient = Brush.linearGradient(
    listOf(
        Color(0xFF0A0D0B),
        Color(0xFF050806)
    )
)

/**
 * Draws a faint crosshatch of opposing diagonal lines, one pair every 4 dp, over whatever area the
 * modifier gives it; here it fills the card, whose clipToBounds trims lines that run past the
 * edges.
 */
@Composable
private fun CarbonTextureOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val step = 4.dp.toPx()
        val lineColor = Color.White.copy(alpha = 0.03f)
        var i = 0f
        // The counter runs past the width by the height so diagonals starting left of the area
        // still reach the right edge; for a 100 by 50 px canvas with a 10 px step, i takes 0 to
        // 140, drawing fifteen pairs.
        while (i < size.width + size.height) {
            // Stroke width 0.5 is in pixels, not dp, so the lines stay hairline on every density.
            drawLine(lineColor, Offset(i, 0f), Offset(i - size.height, size.height), 0.5f)
            drawLine(lineColor, Offset(i - size.height, 0f), Offset(i, size.height), 0.5f)
            i += step
        }
    }
}

/**
 * visible opens and closes the sheet, onDismiss fires on a backdrop tap, and onActivate receives
 * the filtered code. isLoading disables the button and swaps its label for a spinner, and
 * errorText appears under the button unless it is null or blank.
 */
@Suppress("FunctionName")
@Composable
fun ActivateCodeSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onActivate: (String) -> Unit,
    isLoading: Boolean = false,
    errorText: String? = null
) {
    // Kept across recompositions and through the close animation, so the text stays on screen
    // while the card leaves; it is wiped only by the effect below.
    var codeText by remember { mutableStateOf("") }
    // Blank messages count as no error, so whitespace alone adds neither the message nor its
    // spacer.
    val displayError = errorText?.takeIf { it.isNotBlank() }

    // Keyed on visible, so this runs on first composition and on every change. It clears the text
    // only when the sheet turns visible, so a code typed before closing does not come back on
    // reopening.
    LaunchedEffect(visible) { if (visible) codeText = "" }

    // The transition starts hidden, so opening plays the enter animation. The tree is dropped
    // only once the sheet is hidden and the exit animation has finished.
    val sheetState = remember { MutableTransitionState(false) }.apply { targetState = visible }
    // currentState stays true until the exit animation settles, so on close the backdrop and card
    // stay in place for about 250 ms. After that, returning here drops the backdrop too, which is
    // not animated.
    if (!visible && sheetState.isIdle && !sheetState.currentState) return

    // The backdrop is drawn first and the card container on top, so taps outside the card reach
    // the backdrop.
    Box(Modifier.fillMaxSize()) {
        // ── Backdrop: clickable for dismiss ──────────────────────────────────
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        )

        // ── Centered card ────────────────────────────────────────────────────
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            contentAlignment = Alignment.Center
        ) {
            // Enter starts a quarter of the card height below centre and slides up over 400 ms
            // while fading in over 300 ms. Exit slides down by the full card height over 250 ms
            // and fades out over 200 ms.
            AnimatedVisibility(
                visibleState = sheetState,
                enter = slideInVertically(
                    animationSpec = tween(400, easing = EaseOutExpo),
                    initialOffsetY = { it / 4 }
                ) + fadeIn(animationSpec = tween(300)),
                exit = slideOutVertically(
                    animationSpec = tween(250),
                    targetOffsetY = { it }
                ) + fadeOut(animationSpec = tween(200))
            ) {
                // Needs at least six characters; with the nine-character cap, codes of six to nine
                // characters enable the button unless a request is loading.
                val isEnabled = codeText.length >= 6 && !isLoading

                // Padding comes first so the 16 dp side margin lies outside the shadow, background
                // and border. The empty click handler at the end keeps card taps from reaching the
                // backdrop.
                Box(
                    Modifier
                        .padding(horizontal = 16.dp)
                        .shadow(50.dp, RoundedCornerShape(32.dp))
                        .background(CardBgGradient, RoundedCornerShape(32.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(32.dp))
                        .drawBehind {
                            // Brand-tinted hairline along the top edge, inset 32 dp on each side
                            // to match the corner radius so it stays on the straight part.
                            drawLine(
                                Color(0x2600FFA3), Offset(32.dp.toPx(), 0.5.dp.toPx()),
                                Offset(size.width - 32.dp.toPx(), 0.5.dp.toPx()), 1.dp.toPx()
                            )
                        }
                        .clipToBounds()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {} // consume click so backdrop doesn't dismiss
                        )
                ) {
                    // Texture
                    CarbonTextureOverlay(Modifier.matchParentSize())

                    // Height is capped at 500 dp and scrollable, so when the keyboard shrinks the
                    // space through imePadding the content scrolls instead of overflowing. The
                    // padding comes after the scroll, so it scrolls with the content.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 500.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp)
                            .padding(top = 24.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Ввести промокод или код друга",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Введите код активации",
                            color = zinc400,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp
                        )

                        // The code field that follows upper-cases each edit and keeps only 0-9 and
                        // A-Z. Pasting "adm-12345" becomes "ADM12345", eight characters, and is
                        // accepted. An edit that filters to ten or more characters is dropped
                        // whole and the old text stays, so a long paste is ignored rather than cut
                        // short.
                        Spacer(Modifier.height(20.dp))

                        // ── MONO Input ───────────────────────────────────
                        OutlinedTextField(
                            value = codeText,
                            onValueChange = { input ->
                                val filtered = input.uppercase().filter { ch ->
                                    ch in '0'..'9' || ch in 'A'..'Z'
                                }
                                if (filtered.length <= 9) codeText = filtered
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = jetBrainsMonoFont,
                                letterSpacing = 3.sp,
                                textAlign = TextAlign.Center
                            ),
                            placeholder = {
                                Text(
                                    "ADM-XXXXX",
                                    color = zinc600,
                                    fontSize = 22.sp,
                                    fontFamily = jetBrainsMonoFont,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrect = false,
                                keyboardType = KeyboardType.Ascii
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFF050606), // deep dark bg
                                unfocusedContainerColor = Color(0xFF050606),
                                cursorColor = brand,
                                focusedBorderColor = brand.copy(alpha = 0.5f),
                                unfocusedBorderColor = Color.White.copy(alpha = 0.08f)
                            )
                        )

                        // Bright green gradient when the button is enabled, dark green when not;
                        // the same flag drives the shadow, highlight and label colour below.
                        Spacer(Modifier.height(16.dp))

                        // ── Activate Button ──────────────────────────────
                        val btnBg = if (isEnabled) Brush.verticalGradient(
                            listOf(Color(0xFF00FFA3), Color(0xFF00DF8F))
                        ) else Brush.verticalGradient(listOf(Color(0xFF2A3A30), Color(0xFF1A2A20)))

                        // The container colours are transparent and the content padding is zero so
                        // the inner Box's gradient covers the whole button shape. onClick checks
                        // isEnabled again before passing the already filtered text to the caller.
                        Button(
                            onClick = { if (isEnabled) onActivate(codeText) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp)
                                .shadow(
                                    if (isEnabled) 12.dp else 0.dp,
                                    RoundedCornerShape(20.dp),
                                    ambientColor = brand.copy(alpha = 0.3f),
                                    spotColor = brand.copy(alpha = 0.3f)
                                ),
                            enabled = isEnabled,
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent
                            ),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            // The gradient is painted here because Button's container colour takes
                            // a single Color, not a Brush.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(btnBg, RoundedCornerShape(20.dp))
                                    .drawBehind {
                                        // White top highlight, inset 20 dp to match the button's
                                        // corner radius, shown only when the button is enabled.
                                        if (isEnabled) {
                                            drawLine(
                                                Color.White.copy(alpha = 0.4f),
                                                Offset(20.dp.toPx(), 0.5.dp.toPx()),
                                                Offset(size.width - 20.dp.toPx(), 0.5.dp.toPx()),
                                                1.dp.toPx()
                                            )
                                        }
                                    }
                                    .clipToBounds(),
                                contentAlignment = Alignment.Center
                            ) {
                                // Loading also disables the button, so the spinner always sits on
                                // the dark disabled gradient and the label is hidden until loading
                                // ends.
                                if (isLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = Color.Black,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    // Near-black text on the bright green when enabled, 30% white
                                    // on the dark gradient when disabled.
                                    Text(
                                        text = "АКТИВИРОВАТЬ",
                                        color = if (isEnabled) Color(0xFF020503) else Color.White.copy(
                                            alpha = 0.3f
                                        ),
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 1.5.sp
                                    )
                                }
                            }
                        }

                        // Error message
                        displayError?.let { err ->
                            Spacer(Modifier.height(12.dp))
                            // The spacer and this text sit in the same let block, so no gap is
                            // left under the button when there is no error.
                            Text(
                                text = err,
                                color = errorRed,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }
    }
}
