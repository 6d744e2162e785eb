package link.bbata.data

// 회수되지 않은 메시지 중 본문이나 파일명에 쿼리가 들어간 인덱스들.
// 빈/공백 쿼리는 빈 리스트.

fun matchIndices(msgs: List<StoredMessage>, query: String): List<Int> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return msgs.indices.filter { idx ->
        val m = msgs[idx]
        // Case-insensitive; a null fileName never matches, since the trimmed query is non-empty.
        !m.revoked && (m.text.contains(q, true) || (m.fileName ?: "").contains(q, true))
    }
}

/**
 * canRead runs only for non-blank paths; unknown kinds are just cleared.
 */
fun pendingAction(m: StoredMessage, canRead: (String) -> Boolean): PendingAction = when (m.kind) {
    "file" -> {
        val p = m.sourcePath
        if (p.isNullOrBlank() || !canRead(p)) PendingAction.Gone("원본 파일이 사라졌습니다")
        else PendingAction.AsFile(p)
    }
    "text" -> PendingAction.AsText
    else -> PendingAction.JustClear
}
