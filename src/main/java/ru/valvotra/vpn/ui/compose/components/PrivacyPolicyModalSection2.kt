/*
 * Renders section 2 of the privacy policy, on the data collected, as four numbered paragraphs with
 * fixed gaps between them. The function has no container of its own, so its children go straight
 * into the caller's layout in the order shown.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyPolicyModalSection2() {
        TosParagraph("2.1. Оператор собирает минимально необходимый объем данных для оказания услуг и исполнения требований законодательства РФ.")
        // The spacer sets only a height, so it gives an 8 dp gap only when the parent stacks
        // children vertically; its width is zero.
        Spacer(modifier = Modifier.height(8.dp))
        TosParagraph("2.2. Технические данные (косвенные персональные данные): токен устройства (ID), IP-адрес, данные об операционной системе, время доступа. Эти данные собираются автоматически в процессе использования ПО.")
        Spacer(modifier = Modifier.height(8.dp))
        TosParagraph("2.3. Данные для проведения платежей: адрес электронной почты (e-mail) или номер телефона. Эти данные запрашиваются исключительно платежным шлюзом (ЮKassa) в момент оплаты для направления Пользователю фискального чека в соответствии с Федеральным законом № 422-ФЗ.")
        Spacer(modifier = Modifier.height(8.dp))
        TosParagraph("2.4. Оператор не собирает и не хранит данные банковских карт Пользователей. Обработка платежей осуществляется на стороне защищенного платежного шлюза НКО АО ЮМани.")
}
