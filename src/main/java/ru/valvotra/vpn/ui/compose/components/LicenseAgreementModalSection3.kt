/*
 * Renders section 3 of the license agreement, on payment and refunds, as six numbered paragraphs
 * passed to TosParagraph with an 8.dp Spacer between each pair. The composable adds no layout of
 * its own, so the caller's layout places these children.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The clause numbers 3.1 to 3.6 are written into the strings themselves, so inserting or removing
 * a paragraph means renumbering the later strings by hand.
 */
@Composable
fun LicenseAgreementModalSection3() {
    TosParagraph("3.1. Оплата Лицензии осуществляется по модели абонентского договора (ст. 429.4 ГК РФ). Лицензиат вносит плату за право требовать предоставления доступа к ПО в течение оплаченного периода.")
    // The 8.dp height is repeated at every gap, so all the Spacers must be changed together to
    // keep the spacing even.
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("3.2. Обязательства Лицензиара считаются исполненными в полном объеме в момент предоставления Лицензиату технического доступа к ПО (генерации ключа / активации токена).")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("3.3. В соответствии с п. 2 ст. 429.4 ГК РФ, а также спецификой цифровых лицензий, лицензионное вознаграждение возврату не подлежит, независимо от того, пользовался Лицензиат доступом к ПО или нет.")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("3.4. Частичный возврат средств за неиспользованный период при досрочном отказе Лицензиата от подписки (в том числе на тарифах 3, 6 и 12 месяцев) не производится.")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("3.5. Лицензиар вправе по своему усмотрению осуществить возврат средств при обращении Лицензиата в службу поддержки в течение первых 14 (четырнадцати) календарных дней с момента совершения первого платежа, при условии технической неработоспособности ПО.")
    Spacer(modifier = Modifier.height(8.dp))
    TosParagraph("3.6. В случае настройки автоматических рекуррентных платежей (автопродления), Лицензиат обязан самостоятельно отменить подписку до наступления даты следующего списания. Успешно списанные средства за новый период лицензии возврату не подлежат.")
}
