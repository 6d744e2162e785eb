package link.bbata.ui

import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.style.TextDecoration

/**
 * Zobrazení komentáře/popisu s klikatelnými URL.
 *
 * Klikatelný (podtržený, otevře se přes LinkText.open) je výhradně text,
 * který LinkText.find vrátí jako odkaz (URL). Ostatní text se vykreslí
 * v dané barvě beze změny.
 */
@Composable
fun LinkedText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Keyed on text, so links are searched again only when the text changes.
    val matches = remember(text) { LinkText.find(text) }
    // Without links, a plain Text is used and no annotated string is built.
    if (matches.isEmpty()) {
        Text(text = text, color = color, modifier = modifier)
        return
    }
    val linkStyles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
    val annotated = remember(text, matches) {
        buildAnnotatedString {
            var cursor = 0
            for (m in matches) {
                // Plain text between links is copied as is; e.g. "see a.cz now" with a match at
                // 4..8 gives "see ", link "a.cz", " now".
                if (m.start > cursor) append(text.substring(cursor, m.start))
                val ann = LinkAnnotation.Clickable(
                    tag = "url",
                    styles = linkStyles,
                    linkInteractionListener = { LinkText.open(ctx, LinkText.href(m.url)) },
                )
                // The visible link text is m.url, while a click opens LinkText.href(m.url).
                withLink(ann) { append(m.url) }
                cursor = m.end
            }
            if (cursor < text.length) append(text.substring(cursor))
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        style = LocalTextStyle.current,
    )
}
