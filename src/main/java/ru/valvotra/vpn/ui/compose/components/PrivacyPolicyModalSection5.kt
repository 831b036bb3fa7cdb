/*
 * Renders section 5, on passing data to third parties, as two numbered paragraphs with one 8 dp
 * spacer between them. Like the other sections, it adds no container, so placement is left to the
 * caller's layout.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyPolicyModalSection5() {
        TosParagraph("5.1. Оператор не передает данные Пользователей третьим лицам, за исключением случаев, прямо предусмотренных законодательством РФ (по мотивированному запросу правоохранительных органов).")
        Spacer(modifier = Modifier.height(8.dp))
        TosParagraph("5.2. Для осуществления платежей и выдачи чеков Пользователь самостоятельно предоставляет необходимые данные платежному сервису ЮKassa (НКО АО ЮМани) в соответствии с их политикой конфиденциальности.")
}
