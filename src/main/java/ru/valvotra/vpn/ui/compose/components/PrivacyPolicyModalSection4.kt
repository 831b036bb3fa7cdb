/*
 * Renders section 4, the legal grounds for processing: an introductory paragraph ending in a
 * colon, then two unnumbered list items that finish its sentence, with 8 dp spacers between them.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyPolicyModalSection4() {
        TosParagraph("4.1. Обработка осуществляется на основании:")
        Spacer(modifier = Modifier.height(8.dp))
        TosListItem("договора (Лицензионного соглашения), стороной которого является Пользователь;")
        Spacer(modifier = Modifier.height(8.dp))
        TosListItem("согласия Пользователя, выраженного путем совершения конклюдентных действий (нажатие кнопки «Оплатить»).")
}
