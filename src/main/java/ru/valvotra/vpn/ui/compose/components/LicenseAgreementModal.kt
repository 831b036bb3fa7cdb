package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Раздел 1: стороны и термины соглашения. */
private val licenseSection1: @Composable () -> Unit = {
    TosParagraph(
        "1.1. Настоящий документ является публичной офертой в соответствии " +
            "со ст. 437 Гражданского кодекса РФ.",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.2. Лицензиар — Индивидуальный предприниматель Иванов Иван " +
            "Иванович, ИНН 000000000000.",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.3. Лицензиат — любое физическое лицо, акцептовавшее настоящую " +
            "Оферту путем внесения оплаты (ст. 438 ГК РФ).",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "1.4. Программное обеспечение (ПО) — программа для ЭВМ (VPN-клиент / " +
            "Telegram-бот), исключительные права на которую принадлежат Лицензиару.",
    )
}

/** Раздел 2: условия и срок лицензии. */
private val licenseSection2: @Composable () -> Unit = {
    TosParagraph(
        "2.1. Лицензиар предоставляет Лицензиату право использования ПО на условиях " +
            "простой (неисключительной) лицензии в пределах функциональных " +
            "возможностей ПО (ст. 1235 ГК РФ).",
    )
    Spacer(Modifier.height(8.dp))
    TosParagraph(
        "2.2. Лицензия предоставляется на срок, соответствующий выбранному и " +
            "оплаченному Лицензиатом Тарифу (Подписке).",
    )
}

/** Лицензионное соглашение. */
val LicenseAgreementModal: TosModalSpec = TosModalSpec(
    title = "Лицензионное соглашение",
    content = @Composable {
        // The sections are stored as composable lambdas, so these calls emit their paragraphs
        // inline into whatever layout TosModalSpec gives its content. They render in this order,
        // section 1 then section 2.
        licenseSection1()
        // Each section ends on a paragraph rather than a Spacer, and no Spacer is placed between
        // these two calls.
        licenseSection2()
    },
)
