/*
 * The start screen, which collects the friend list and the count of unrecognised nearby devices
 * from the node and keeps the search query and its result as local state. A LaunchedEffect keyed
 * on the query runs the search and stores the result. The body shows exactly one of three things:
 * search results while the query is non-blank, a hint when there are no friends, or a lazy friend
 * list. FriendRow draws each friend, with status and preview building the two text lines under the
 * name.
 */
package link.bbata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import link.bbata.Friend
import link.bbata.Node
import link.bbata.SearchResult
import link.bbata.data.StoredMessage
import link.bbata.lastSeenLabel

/** 첫 화면: 대기 상태, 주변의 모르는 기기, 검색, 친구 목록. */
@Composable
fun HomeScreen(
    node: Node,
    running: Boolean,
    onOpenChat: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenChatFocused: (String, String) -> Unit,
) {
    val friends by node.friends.collectAsState()
    val unknown by node.unknownNearby.collectAsState()
    // Query and result are remembered state. They survive recomposition but reset when the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<SearchResult?>(null) }

    // Each new query cancels the previous search, and the old result is dropped first so the
    // results of one query never show under another.
    LaunchedEffect(query) {
        result = null
        // A blank query never calls search, so the result stays null and nothing is drawn below
        // the field.
        if (query.isNotBlank()) result = node.search(query)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("빠링", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "설정") }
        }
        Text(
            if (running) "대기 중 · 주변 기기를 찾고 있습니다" else "대기가 꺼져 있습니다 · 메시지와 전화를 받지 못합니다",
            color = if (running) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The banner appears only for a positive count, and tapping it opens Settings, the same as
        // the gear icon.
        if (unknown > 0) {
            // Adding someone takes a QR exchange, which lives under Settings → My QR.
            Text(
                "근처에 모르는 기기 ${unknown}대 · 설정 → 내 QR에서 친구로 추가할 수 있습니다",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onOpenSettings).padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        SearchField(query) { query = it }
        Spacer(Modifier.height(8.dp))

        // A non-blank query replaces the friend list entirely. While the search has not returned,
        // the result is null and the area stays empty.
        if (query.isNotBlank()) {
            // Both open callbacks are passed through, so a result can open either a plain chat or
            // one focused on a specific message.
            result?.let { SearchResults(it, query, onOpenChat, onOpenChatFocused) }
        } else if (friends.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("아직 친구가 없습니다", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                Text(
                    "설정 → 내 QR에서 서로의 QR을 찍으면 친구가 됩니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keying rows by idKeyHex lets the list keep each row's state when friends
                // reorder. LazyColumn requires these keys to be unique, and a repeated idKeyHex
                // makes it fail.
                items(friends, key = { it.idKeyHex }) { f -> FriendRow(f) { onOpenChat(f.idKeyHex) } }
            }
        }
    }
}

@Composable
private fun FriendRow(f: Friend, onClick: () -> Unit) {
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(f.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                // The check mark is drawn only for verified friends, and its content description
                // labels it for screen readers.
                if (f.verified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.Check, contentDescription = "인증됨",
                        modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The preview is capped at one line and cut with an ellipsis, so long messages never
            // change the row height.
            Text(
                preview(f.lastMessage),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // status drops null parts before joining with " · ". Online friends skip the last-seen
            // label, and friends without a link skip the link part, so no empty separators appear.
            Text(
                status(f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            if (f.unreadCount > 0) {
                // The semantics description gives screen readers the full unread phrase instead of
                // only the bare number in the badge.
                Box(
                    Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .semantics { contentDescription = "안 읽은 메시지 ${f.unreadCount}개" },
                ) {
                    Text("${f.unreadCount}", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Pending messages get their own label under the unread badge, and it appears only
            // when the count is positive.
            if (f.pendingCount > 0) {
                Text(
                    "보낼 글 ${f.pendingCount}개",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** 상태 줄: 접속 상태, 온라인이 아니면 마지막 접속, 닿아 있으면 쓰는 링크. */
private fun status(f: Friend): String = listOfNotNull(
    presenceLabel(f.presence),
    if (f.online) null else lastSeenLabel(f.lastSeen),
    f.link?.label,
).joinToString(" · ")

/** 목록에 보이는 마지막 메시지 한 줄. */
private fun preview(m: StoredMessage?): String = when {
    // The branches are checked in order: a revoked message shows as revoked even if it was a call
    // or a file.
    m == null -> "아직 나눈 메시지가 없습니다"
    m.revoked -> "회수된 메시지"
    // An answered call splits callSeconds into minutes and zero-padded seconds, so 125 becomes "통화
    // 2:05". Any result other than answered or missed falls to the not-connected wording.
    m.kind == "call" -> when (m.callResult) {
        "answered" -> "통화 %d:%02d".format(m.callSeconds / 60, m.callSeconds % 60)
        "missed" -> "부재중 전화"
        else -> "연결되지 않은 통화"
    }
    // A file name takes priority over text, and only a message with no file name falls through to
    // its text.
    m.fileName != null -> "파일 · ${m.fileName}"
    else -> m.text
}
