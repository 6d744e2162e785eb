package link.bbata

import link.bbata.data.StoredMessage
import link.bbata.transport.BulkLink

/** 목록 한 줄 = 사람 하나. */
data class Friend(
    val idKeyHex: String,
    val name: String,
    val verified: Boolean,
    val presence: Presence,
    val link: BulkLink?,
    val lastSeen: Long,              // epoch ms, 0=기록 없음
    val lastMessage: StoredMessage?,
    val pendingCount: Int,
    val unreadCount: Int = 0,
) {
    /**
     * Only exactly ONLINE counts here. Any other non-OFFLINE presence is reachable but not online.
     */
    val online get() = presence == Presence.ONLINE
    /** 오프라인이 아니면 닿을 수 있다. */
    val reachable get() = presence != Presence.OFFLINE
}

/** "마지막 접속" 라벨. */
fun lastSeenLabel(ts: Long, now: Long = System.currentTimeMillis()): String {
    if (ts <= 0) return "접속 기록 없음"
    val diff = now - ts
    // Integer division floors the value. 59 s reads "방금 전", 119 min reads 1시간. A future ts also
    // gives "방금 전".
    val min = diff / 60_000
    return when {
        min < 1 -> "방금 전 접속"
        min < 60 -> "${min}분 전 접속"
        min < 24 * 60 -> "${min / 60}시간 전 접속"
        else -> "${min / (24 * 60)}일 전 접속"
    }
}
