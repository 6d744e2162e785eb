/*
 * Declares the message-table operations. Store calls all, putAll and count during load and
 * migration, put, insertIfNew and delete for writes, and search and searchIn for queries, which
 * are limited to a row count.
 */
package link.bbata.data

/** 메시지 테이블 접근. */
interface MessageDao {
    fun all(): List<StoredMessage>
    fun put(m: StoredMessage)
    fun putAll(ms: List<StoredMessage>)
    fun count(): Int
    fun markSent(id: String): Int
    fun pendingFor(peer: String): List<StoredMessage>
    fun byId(id: String): StoredMessage?
    fun delete(id: String)
    fun insertIfNew(m: StoredMessage): Long

    fun recent(peer: String, limit: Int): List<StoredMessage>
    fun searchIn(peer: String, q: String, limit: Int): List<StoredMessage>
    fun search(q: String, limit: Int): List<StoredMessage>

    fun unreadCount(peer: String): Int
    fun markReadByPeer(ids: List<String>): Int
    fun markRead(peer: String): Int
    fun unreportedFrom(peer: String): List<String>
}
