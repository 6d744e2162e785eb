/*
 * Renders the search screen: a query field plus a result list that shows friend matches and
 * message matches in separate counted sections, or a notice that only conversations stored on this
 * device are searched. The caller owns the query text and the SearchResult; the field only reports
 * edits through onChange. Each row highlights every case-insensitive occurrence of the query.
 * Message rows also trim long text to a window around the first match and show a formatted
 * timestamp. Tapping a friend row sends its idKeyHex to onOpenChat; tapping a message row sends
 * the friend's idKeyHex and the message id to onOpenMessage.
 */
package link.bbata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import link.bbata.Friend
import link.bbata.MessageHit
import link.bbata.Presence
import link.bbata.SearchResult

/** 친구 및 메시지 검색 입력 필드. */
@Composable
fun SearchField(query: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("친구 이름 또는 메시지") },
        leadingIcon = { Text("검색") },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button appears only while the query is non-empty, and it resets the
                // query by sending an empty string through the same onChange path as typing.
                TextButton(onClick = { onChange("") }) { Text("지우기") }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
fun SearchResults(
    result: SearchResult,
    query: String,
    onOpenChat: (String) -> Unit,
    onOpenMessage: (String, String) -> Unit
) {
    // The empty state is shown only when both lists are empty, and the early return keeps the
    // LazyColumn from being built.
    if (result.friends.isEmpty() && result.messages.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(top = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("결과가 없습니다", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            Text(
                "이 기기에 저장된 대화만 찾습니다. 서버로 나간 기록이 없기 때문입니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (result.friends.isNotEmpty()) {
            item { SectionLabel("친구  ${result.friends.size}") }
            // The "f" and "m" prefixes keep a friend key and a message id with the same text from
            // colliding, because every key in one LazyColumn must be unique.
            items(result.friends, key = { "f" + it.idKeyHex }) { f ->
                FriendHitRow(f, query) { onOpenChat(f.idKeyHex) }
            }
        }
        if (result.messages.isNotEmpty()) {
            item { SectionLabel("메시지  ${result.messages.size}") }
            items(result.messages, key = { "m" + it.message.id }) { hit ->
                MessageHitRow(hit, query) { onOpenMessage(hit.friend.idKeyHex, hit.message.id) }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun FriendHitRow(f: Friend, query: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Dot(f.presence)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The name is highlighted but not passed through snippet, so a friend's full name is
            // always shown.
            Text(text = highlight(f.name, query), style = MaterialTheme.typography.bodyLarge)
            Text(
                presenceLabel(f.presence),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun MessageHitRow(hit: MessageHit, query: String, onClick: () -> Unit) {
    // The formatter is kept across recompositions of this row instead of being rebuilt for every
    // frame. With pattern M월 d일 HH:mm, the time is shown on a 24-hour clock.
    val fmt = rememberDateFormat()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Row {
                Text(
                    hit.friend.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.weight(1f))
                // Date(Long) reads ts as epoch milliseconds.
                Text(
                    fmt.format(Date(hit.message.ts)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(Modifier.height(2.dp))
            // A non-null fileName is shown instead of the message text. The snippet is cut first
            // and then highlighted, so the match is still inside the trimmed text.
            Text(
                text = highlight(snippet(hit.message.fileName ?: hit.message.text, query), query),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2
            )
        }
    }
}

/** 접속 상태를 이르는 말. */
internal fun presenceLabel(p: Presence): String = when (p) {
    Presence.ONLINE -> "온라인"
    Presence.STANDBY -> "대기 중"
    Presence.OFFLINE -> "범위 밖"
}

@Composable
internal fun Dot(p: Presence) {
    // Online maps to primary, standby to tertiary, and offline to the muted outlineVariant.
    val c = when (p) {
        Presence.ONLINE -> MaterialTheme.colorScheme.primary
        Presence.STANDBY -> MaterialTheme.colorScheme.tertiary
        Presence.OFFLINE -> MaterialTheme.colorScheme.outlineVariant
    }
    Spacer(Modifier.size(10.dp).clip(CircleShape).background(c))
}

@Composable
private fun rememberDateFormat(): SimpleDateFormat =
    remember { SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA) }

/** 매칭 주변을 잘라 보여 준다. */
private fun snippet(text: String, query: String, around: Int = 30): String {
    // If there is no match, or the text is at most around * 2 characters (60 by default), the text
    // is returned whole. For example, a 100-character text with a 5-character match at index 50
    // gives start 20 and end 85, so the result is the ellipsis, 65 characters, and another
    // ellipsis.
    val i = text.indexOf(query, ignoreCase = true)
    if (i < 0 || text.length <= around * 2) return text
    // Both ends are clamped to the text bounds. An ellipsis marks only a side that was actually
    // cut. An empty query matches at index 0, so long text shows its first 30 characters followed
    // by an ellipsis.
    val start = (i - around).coerceAtLeast(0)
    val end = (i + query.length + around).coerceAtMost(text.length)
    val prefix = if (start > 0) "…" else ""
    val suffix = if (end < text.length) "…" else ""
    return prefix + text.substring(start, end) + suffix
}

/** 대소문자 무시로 일치하는 부분을 굵게/색으로 강조한다. */
@Composable
private fun highlight(text: String, query: String): AnnotatedString {
    // The blank check also stops the loop below from spinning forever: an empty query would match
    // at i every time and never move i forward.
    if (query.isBlank()) return AnnotatedString(text)
    val color = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            // The match is found ignoring case, but the appended substring comes from the original
            // text, so the original casing is kept.
            val hit = text.indexOf(query, i, ignoreCase = true)
            if (hit < 0) {
                append(text.substring(i))
                break
            }
            append(text.substring(i, hit))
            withStyle(
                SpanStyle(
                    color = color,
                    fontWeight = FontWeight.Bold
                )
            ) { append(text.substring(hit, hit + query.length)) }
            // The search resumes after the end of the match, so matches never overlap. For
            // example, the query "aa" in "aaa" highlights only the first two letters.
            i = hit + query.length
        }
    }
}
