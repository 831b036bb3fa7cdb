/*
 * Turns plain news text into an annotated string. NewsLinks.find supplies link ranges with their
 * URLs, the text between them is copied unchanged, and each link span is wrapped in a URL
 * annotation in the brand color. The result is cached per text and passed to Text with the
 * caller's styling. A forward-only cursor walks the ranges, so they must come in ascending,
 * non-overlapping order.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.util.Utils

/**
 * Текст с интерактивными ссылками. Найденные [NewsLinks] ссылки
 * подчёркиваются и по тапу открываются через [Utils.openUri].
 */
@Composable
fun NewsLinkText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val context = LocalContext.current

    // Rebuilt only when text changes; color, size and layout settings are applied by Text, not
    // stored here.
    val annotated = remember(text) {
        buildAnnotatedString {
            var cursor = 0
            for ((range, url) in NewsLinks.find(text)) {
                // Plain gap before the link: for ranges 0..4 and 10..15 in 20 characters, gaps are
                // empty, then 5..9, with 16..19 appended later.
                append(text.substring(cursor, range.first))
                val link = LinkAnnotation.Url(
                    url,
                    TextLinkStyles(
                        SpanStyle(
                            color = brand,
                            textDecoration = TextDecoration.Underline,
                        )
                    ),
                    linkInteractionListener = { Utils.openUri(context, url) },
                )
                // Ranges are inclusive, so last + 1 is the exclusive end for substring.
                withLink(link) { append(text.substring(range.first, range.last + 1)) }
                cursor = range.last + 1
            }
            // Appends the tail after the last link; with no links the cursor is 0, so the whole
            // text is appended.
            if (cursor < text.length) append(text.substring(cursor))
        }
    }

    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
    )
}
