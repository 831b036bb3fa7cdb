/*
 * Renders one payment history entry as a card row with an icon, a plan label over a formatted
 * date, and the ruble amount. All three display values are derived from the PaymentRecord before
 * layout, so the layout code itself holds no branching.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.valvotra.vpn.data.model.PaymentRecord
import ru.valvotra.vpn.ui.compose.theme.surfaceVariantDark
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.theme.textSecondary

@Composable
fun TransactionItem(record: PaymentRecord) {
    // Records with isAuto set get the cycle icon, and every other record gets the card icon.
    val icon = if (record.isAuto) "🔄" else "💳"
    // Known plan codes map to Russian duration labels. Any other non-null code is shown unchanged,
    // and a null plan shows the generic "Оплата".
    val planLabel = when (record.plan) {
        "month" -> "1 месяц"
        "quarter" -> "3 месяца"
        "halfyear" -> "6 месяцев"
        "year" -> "1 год"
        else -> record.plan ?: "Оплата"
    }
    // Falls back to the raw timestamp when it cannot be parsed
    val formattedDate = try {
        // The pattern has no zone or fraction, and parse(String) ignores text after the seconds,
        // so a suffix such as milliseconds still parses.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val out = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // A space-separated timestamp is normalised to the 'T' form first, and the output drops
        // the seconds. A null from parse shows the current time rather than the raw string.
        out.format(sdf.parse(record.createdAt.replace(" ", "T")) ?: Date())
    } catch (_: Exception) { record.createdAt }

    // The border reuses the container colour at 60% alpha, so the card edge is only a faint
    // outline.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceVariantDark),
        border = BorderStroke(1.dp, surfaceVariantDark.copy(alpha = 0.6f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = icon, fontSize = 20.sp)

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the column all remaining width, which pins the amount to the right
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = planLabel,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = formattedDate,
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // toInt drops the fraction, so 199.99 shows as "199 ₽".
            Text(
                text = "${record.amountRub.toInt()} ₽",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
