/*
 * Renders section 4 of the license agreement, on liability and force majeure, in the same way as
 * section 3. Each text piece goes to TosParagraph or TosListItem, an 8.dp Spacer separates each
 * pair, and the caller's layout places them.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LicenseAgreementModalSection4() {
    TosParagraph("4.1. ПО предоставляется на условиях «как есть» (as is). Лицензиар не гарантирует, что ПО будет соответствовать субъективным ожиданиям Лицензиата.")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("4.2. Обстоятельства непреодолимой силы (Форс-мажор): В соответствии со ст. 401 ГК РФ, Лицензиар освобождается от ответственности за полное или частичное неисполнение обязательств (включая неработоспособность ПО), если это стало следствием обстоятельств непреодолимой силы.")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("4.3. К обстоятельствам непреодолимой силы стороны безоговорочно относят:")
    Spacer(modifier = Modifier.height(8.dp))
    // The three items under clause 4.3 use TosListItem and have no numbers of their own, unlike
    // the numbered paragraphs around them.
    TosListItem("Действия государственных органов РФ, включая применение Технических средств противодействия угрозам (ТСПУ) Роскомнадзором.")
    Spacer(modifier = Modifier.height(8.dp))
    TosListItem("Блокировку IP-адресов, магистральных каналов связи, портов или протоколов передачи данных на территории РФ или других стран.")
    Spacer(modifier = Modifier.height(8.dp))
    TosListItem("Сбои в работе дата-центров и магистральных интернет-провайдеров.")
    Spacer(modifier = Modifier.height(8.dp))
    // Clause 4.4 names clause 4.3 by number inside its text, so renumbering 4.3 means editing this
    // string too.
    TosParagraph("4.4. При наступлении обстоятельств, указанных в п. 4.3., возврат средств за оплаченные подписки не производится, так как ограничение доступа произошло не по вине Лицензиара.")
}
