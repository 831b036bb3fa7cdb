/*
 * Draws the top of the payments sheet as one rounded, faintly tinted card with three stacked
 * parts: an auto-renew row, a primary-method row and a charge timeline. It holds no state of its
 * own. Every value comes in as a parameter, and taps go back out through the three callbacks, so
 * the caller decides what a tap changes. The primary row chooses its callback from hasMethod,
 * while its "+"/"×" glyph follows screen.addOpen. TimelinePoint draws each of the one to three
 * date columns.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.data.model.PaymentMethod

/**
 * Верхний блок шторки «Оплата»: переключатель автопродления со строкой [renewLine], основной
 * способ оплаты (тап подсвечивает подсказку ленты, [onMethodTap]; без способа — «+», открывающий
 * подсказку добавления, [onAddTap]) и календарь списания [schedule].
 */
@Composable
internal fun PaymentsPocket(
    screen: PaymentsUi,
    primary: PaymentMethod?,
    autoRenew: Boolean,
    hasMethod: Boolean,
    schedule: ChargeTimeline,
    renewLine: String,
    onAutoRenewClick: () -> Unit,
    onMethodTap: () -> Unit,
    onAddTap: () -> Unit,
) {
    // One shape is passed to both background and border so the fill and the outline share their
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here: the top padding sits outside the tinted background, the 14 dp
    // padding sits inside the border, and the test tag covers the whole card.
    Column(
        modifier = Modifier
            .padding(top = PAYS_GAP)
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.025f), shape)
            .border(1.dp, Color.White.copy(alpha = 0.07f), shape)
            .padding(14.dp)
            .testTag("payments_pocket"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label column all the width the switch leaves free, so a long
            // renewLine wraps instead of pushing the switch out.
            Column(Modifier.weight(1f)) {
                Text("АВТОПРОДЛЕНИЕ", color = PayZinc400, style = sheetText(9, 12, FontWeight.Bold, letterSpacing = 1.sp))
                // The renew line is white while auto-renew is on and dims to PayZinc300 when it is
                // off.
                Text(
                    renewLine,
                    Modifier.testTag("payments_renew_line"),
                    color = if (autoRenew) Color.White else PayZinc300,
                    style = sheetText(14, 18, FontWeight.SemiBold),
                )
            }
            // Without a method the switch still answers taps: the click opens the add hint.
            Switch(
                checked = autoRenew,
                onCheckedChange = { onAutoRenewClick() },
                modifier = Modifier.testTag("payments_autorenew"),
                colors = SwitchDefaults.colors(checkedTrackColor = PayBrand),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The label text is chosen from primary, but the click target is chosen from hasMethod:
        // onMethodTap when it is true, onAddTap when it is false.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = if (hasMethod) onMethodTap else onAddTap)
                .testTag("payments_primary"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f) and one line, a long method label is cut short rather than crowding
            // out the glyph on the right.
            Text(
                primary?.let { paymentMethodLabel(it) } ?: "Нет способа оплаты",
                Modifier.weight(1f),
                color = if (primary != null) Color.White else PayZinc400,
                maxLines = 1,
                style = sheetText(13, 17, FontWeight.SemiBold),
            )
            // The glyph shows only when there is no method, and it reads "×" while screen.addOpen
            // is true.
            if (!hasMethod) {
                Text(
                    if (screen.addOpen) "×" else "+",
                    color = PayBrand,
                    style = sheetText(16, 18, FontWeight.Bold),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // SpaceBetween spreads whichever points are present. With all three, the charge point sits
        // in the middle. With only today and end, they sit at the two edges.
        Row(Modifier.fillMaxWidth().testTag("payments_timeline"), horizontalArrangement = Arrangement.SpaceBetween) {
            // The today point is always drawn, with no note and a fixed tint.
            TimelinePoint("Сегодня", schedule.today, null, PayZinc300)
            // The charge point appears only when chargeWord is non-null, and a null chargeDate
            // then shows as an empty date. Its tint is PayBrand while charging and PayZinc400
            // otherwise.
            schedule.chargeWord?.let { word ->
                TimelinePoint(word, schedule.chargeDate.orEmpty(), schedule.chargeNote, if (schedule.charging) PayBrand else PayZinc400)
            }
            // The end point appears only with an endDate, and it is tinted amber when endWarn is
            // set.
            schedule.endDate?.let { TimelinePoint("Конец", it, null, if (schedule.endWarn) PayAmber else PayZinc300) }
        }
    }
}

/**
 * One timeline column with a fixed width of 96 dp, so columns stay the same size whatever their
 * text: the word, then the date in tabular digits, then the note when there is one.
 */
@Composable
private fun TimelinePoint(word: String, date: String, note: String?, tint: Color) {
    Column(Modifier.width(96.dp)) {
        Text(word, color = tint, style = sheetText(10, 13, FontWeight.Bold, letterSpacing = 0.5.sp))
        Text(date, color = Color.White, style = sheetText(14, 18, FontWeight.Bold, tabular = true))
        note?.let { Text(it, color = PayZinc400, style = sheetText(10, 13, FontWeight.Normal)) }
    }
}
