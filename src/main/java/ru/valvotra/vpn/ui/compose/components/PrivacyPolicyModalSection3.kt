/*
 * Renders section 3, the purposes of processing, as four numbered items built with TosListItem
 * rather than TosParagraph, with 8 dp spacers between items.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyPolicyModalSection3() {
        TosListItem("3.1. Заключение и исполнение Лицензионного соглашения (Оферты) с Пользователем.")
        Spacer(modifier = Modifier.height(8.dp))
        TosListItem("3.2. Идентификация устройства Пользователя для предоставления технического доступа к ПО.")
        Spacer(modifier = Modifier.height(8.dp))
        TosListItem("3.3. Направление Пользователю кассового чека в электронной форме (выполняется силами платежного партнера).")
        Spacer(modifier = Modifier.height(8.dp))
        // The last item has no spacer after it, so any gap below this section must come from the
        // caller.
        TosListItem("3.4. Оказание технической поддержки.")
}
