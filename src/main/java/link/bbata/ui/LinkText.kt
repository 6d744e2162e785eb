package link.bbata.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/** URL 인식 — 본문에서 겉 링크 자리를 잡는다.
 *  스킴 있는 건 거의 오탐 없지만 도메인만 적힌 건 문장과 엉킬 수 있어, 알려진 겉 TLD 만.
 *  붙은 구두점(. , ) ! ? ")를 너그럽게 잘라낸다. */
object LinkText {
    data class Found(val start: Int, val end: Int, val url: String)

    // 도메인 꼬리(어미) 한정 — TLD 자리에 없는 한 안 붙잡음. 스킴 없는 토막은 href 가 https 를 붙인다.
    private val PATTERN = Regex(
        """(?i)(?<![a-z0-9.@-])""" +
        """(https?://[^\s<>"']+|""" +
        """(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\.)+(?:com|net|org|io|kr|co|dev|app|me|link|info|biz|xyz|cloud|ai)""" +
        """(?![a-z0-9-])(?::\d{1,5})?(?:/[^\s<>"']*)?)"""
    )
    private const val TRAILING = ".,;:!?)]}'\"…"

    /**
     * Start and end are indices into text with end exclusive, ready for substring.
     */
    fun find(text: String): List<Found> = PATTERN.findAll(text).mapNotNull { m ->
        var e = m.range.last + 1
        // Trailing punctuation is trimmed but never past the match start, so "example.com)." gives
        // "example.com".
        while (e > m.range.first && text[e - 1] in TRAILING) e--
        val raw = text.substring(m.range.first, e)
        // Matches shorter than four characters after trimming are dropped.
        if (raw.length < 4) null else Found(m.range.first, e, raw)
    }.toList()

    /** 열 때 실제로 열 주소 — 스킴 없으면 https. */
    fun href(raw: String): String =
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "https://$raw"

    /** 기본 앱(브라우저)으로 연다 — 닿을 앱 없음(ActivityNotFoundException)은 삼킨다. */
    fun open(ctx: Context, url: String) {
        // Only ActivityNotFoundException is swallowed; any other failure is rethrown to the
        // caller.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { if (it !is ActivityNotFoundException) throw it }
    }
}

/**
 * 클릭할 수 있는 URL이 든 글(댓글·설명)을 보여 준다.
 *
 * LinkText.find 가 링크(URL)로 돌려준 텍스트만 클릭할 수 있고 (밑줄, LinkText.open 으로 열림),
 * 나머지 텍스트는 주어진 색으로 그대로 그린다.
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
