/*
 * Holds seven composable content blocks, one for each numbered section of a privacy policy modal.
 * Each is created once, when the object is first accessed, and reused after that. Sections 1, 6
 * and 7 lay out their paragraphs and list items inline, with spacers between them. Sections 2 to 5
 * hand off to PrivacyPolicyModalSection2 through PrivacyPolicyModalSection5. No block holds
 * mutable state; each only reads strings and calls other composables.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Silences warnings from casting each lambda instance to a Function2 that returns Unit, a generic
 * type the runtime cannot check.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsPrivacyPolicyModalKt {
    /**
     * The integer argument is the key the Compose runtime ties to this lambda, and false creates
     * the lambda untracked.
     */
    internal val lambda1: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(1920369522, false, @Composable {
            // Раздел 1 хранится в Strings, как у PrivacyPolicyModal.
            TosParagraph(Strings.tosCommonPoint1)
            // The same 8 dp gap separates every paragraph and list item in sections 1, 6 and 7.
            Spacer(modifier = Modifier.height(8.dp))
            TosParagraph(Strings.tosCommonPoint2)
        })
        as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    /**
     * Sections 2 to 5 take no parameters and only forward to their own composables, so their text
     * lives outside this object.
     */
    internal val lambda2: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(1640884763, false, @Composable { PrivacyPolicyModalSection2() })
        as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    internal val lambda3: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(-1637862406, false, @Composable { PrivacyPolicyModalSection3() })
        as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    internal val lambda4: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(-621642279, false, @Composable { PrivacyPolicyModalSection4() })
        as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    internal val lambda5: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(394577848, false, @Composable { PrivacyPolicyModalSection5() })
        as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    internal val lambda6: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(1410797975, false, @Composable {
            // Section 6 text is an inline literal, unlike section 1, which reads from Strings, so
            // changing it means editing this file.
            TosParagraph("6.1. Данные обрабатываются до достижения целей обработки (окончания срока действия Лицензии) либо до отзыва согласия Пользователем.")
            Spacer(modifier = Modifier.height(8.dp))
            TosParagraph("6.2. При отзыве согласия или удалении аккаунта Оператор уничтожает технические токены Пользователя, за исключением данных об оказанных услугах, хранение которых требуется налоговым законодательством РФ.")
        }
    ) as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>

    internal val lambda7: kotlin.Function2<
        Composer,
        kotlin.Int,
        kotlin.Unit
    > = composableLambdaInstance(-1867949194, false, @Composable {
            TosParagraph("7.1. Пользователь имеет право направить запрос на уточнение, блокировку или уничтожение своих данных, направив обращение в службу поддержки:")
            Spacer(modifier = Modifier.height(8.dp))
            // Section 7's contact entries use TosListItem rather than TosParagraph, which sets
            // them apart from the introductory paragraph.
            TosListItem(
                "Telegram: https://t.me/example_support"
            )
            Spacer(modifier = Modifier.height(8.dp))
            TosListItem(
                "Сайт: https://vpn.example"
            )
        }
    ) as kotlin.Function2<Composer, kotlin.Int, kotlin.Unit>
}
