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
