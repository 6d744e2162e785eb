/*
 * Keeps messages and contacts in memory as StateFlow lists backed by the Room DAOs, plus two
 * top-level helpers: one finds search-hit indices and one decides how a pending message is
 * handled. Each mutator changes the cached list under one lock first, then queues the matching DAO
 * write on a single daemon thread, so writes reach the database in submission order while callers
 * return at once. The constructor queues the first job, which imports the old JSON files once,
 * merges database rows into whatever was cached meanwhile, and then sets ready. Most reads come
 * from the cache; only the two searches query the database, on the calling thread.
 */
package link.bbata.data

import android.content.Context
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// 회수되지 않은 메시지 중 본문이나 파일명에 쿼리가 들어간 인덱스들.
// 빈/공백 쿼리는 빈 리스트.

fun matchIndices(msgs: List<StoredMessage>, query: String): List<Int> {
    // The query is trimmed and matched ignoring case, and a null fileName counts as empty.
    // Example: for query " Hi " and messages ["hi there", revoked "hi", file named "HI.png"], the
    // result is [0, 2].
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return msgs.indices.filter { idx ->
        val m = msgs[idx]
        !m.revoked && (m.text.contains(q, true) || (m.fileName ?: "").contains(q, true))
    }
}

/**
 * Only kind "file" is tested with the caller's canRead. A null, blank or unreadable sourcePath
 * yields Gone with a fixed notice, and otherwise AsFile with that path. Kind "text" yields AsText,
 * and every other kind yields JustClear.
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

/**
 * Local persistence backed by a Room database. On first start, old
 * `messages.json`/`contacts.json` files are migrated into Room once.
 * Reads are served from an in-memory cache (StateFlow) and all writes
 * go to a background thread.
 */
class Store(
    ctx: Context,
    private val dir: File = ctx.filesDir,
    private val dbName: String = BbataDb.DEFAULT_NAME,
) {
    private val app = ctx.applicationContext
    // Lazy: do not open DB on the calling (UI) thread.
    private val db: BbataDb by lazy { BbataDb.get(app, dbName) }
    private val msgDao by lazy { db.messages() }
    private val contactDao by lazy { db.contacts() }
    /**
     * One thread runs every queued job in order, so a DAO write cannot overtake an earlier one,
     * and awaitIdle can rely on a marker job. It is a daemon, so it does not keep the process
     * alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "bbata-store").apply { isDaemon = true } }

    /**
     * ignoreUnknownKeys lets the migration read JSON containing fields the data classes do not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _messages = MutableStateFlow<List<StoredMessage>>(emptyList())
    val messages: StateFlow<List<StoredMessage>> = _messages
    private val _contacts = MutableStateFlow<List<StoredContact>>(emptyList())
    val contacts: StateFlow<List<StoredContact>> = _contacts
    private val _ready = MutableStateFlow(false)
    /** true after loading completes (JSON import + DB load).*/
    val ready: StateFlow<Boolean> = _ready

    /**
     * Guards every read-modify-write of _messages and _contacts. Without it, two concurrent
     * mutators could read the same old list and one update would be lost. Plain reads take .value
     * without it.
     */
    private val lock = Any()

    init {
        // Do not open DB / read disk on the calling thread.
        io.execute {
            runCatching {
            importJsonOnce()
            // Runs after the import, so rows written by the migration are part of this load.
            val ms = msgDao.all(); val cs = contactDao.all()
            synchronized(lock) {
                // Messages added before this load finished are already cached. Database rows with
                // those ids are skipped so the cached copy wins, and then the list is sorted by
                // ts. Example: cache [B(ts 5)] and DB [A(ts 3), B(ts 5)] give [A, B] with the
                // cached B.
                val seen = _messages.value.map { it.id }.toSet()
                _messages.value = (ms.filterNot { it.id in seen } + _messages.value).sortedBy { it.ts }
                val seenC = _contacts.value.map { it.idKeyHex }.toSet()
                // Contacts are merged the same way by idKeyHex but are not sorted; database rows
                // come first.
                _contacts.value = cs.filterNot { it.idKeyHex in seenC } + _contacts.value
            }
            }
            // Sits outside runCatching, so ready becomes true even if the import or load throws,
            // leaving whatever the cache already held.
            _ready.value = true
        }
    }

    /**
     * Synchronization point — waits until the background persistence queue
     * has processed everything submitted before this call.
     */
    fun awaitIdle(timeoutMs: Long = 10_000) {
        // Because io is single-threaded, the countdown job runs only after every job queued
        // earlier. On timeout the wait just returns, so the caller cannot tell whether the queue
        // drained.
        val done = CountDownLatch(1)
        io.execute { done.countDown() }
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** Persist work to background thread and do not block calling thread.*/
    private fun write(work: () -> Unit) { io.execute { runCatching(work) } }

    // ---- migration from old JSON files ----------------------------------------------------

    private fun importJsonOnce() {
        // The marker file limits the import to once per dir. It is also created when there is
        // nothing to import.
        val done = File(dir, "store.migrated")
        if (done.exists()) return
        val msgFile = File(dir, "messages.json")
        val contactFile = File(dir, "contacts.json")
        if (!msgFile.exists() && !contactFile.exists()) { runCatching { done.createNewFile() }; return }
        // A missing or unparseable file reads as an empty list, so a corrupt file is treated like
        // no file.
        val ms = readJson(msgFile) { json.decodeFromString(ListSerializer(StoredMessage.serializer()), it) }
        val cs = readJson(contactFile) { json.decodeFromString(ListSerializer(StoredContact.serializer()), it) }
        if (ms.isEmpty() && cs.isEmpty()) { runCatching { done.createNewFile() }; return }
        // Both lists go in one transaction. An exception here propagates to the init job's
        // runCatching, which then skips the load as well.
        db.runInTransaction {
            if (ms.isNotEmpty()) msgDao.putAll(ms)
            if (cs.isNotEmpty()) contactDao.putAll(cs)
        }
        // The marker and renames happen only when each table holds at least as many rows as were
        // read. Otherwise the next start repeats the import.
        if (msgDao.count() >= ms.size && contactDao.count() >= cs.size) {
            runCatching { done.createNewFile() }
            runCatching { msgFile.renameTo(File(dir, "messages.json.moved")) }
            runCatching { contactFile.renameTo(File(dir, "contacts.json.moved")) }
        }
    }

    private fun <T> readJson(f: File, parse: (String) -> List<T>): List<T> =
        if (!f.exists()) emptyList() else runCatching { parse(f.readText()) }.getOrDefault(emptyList())

    // ---- writing (database writes happen async) ---------------------------------------------

    fun add(m: StoredMessage) {
        // Only the first add for an id is appended and written. It goes at the end of the list
        // rather than in ts order. A repeated id changes nothing and queues no write.
        var isNew = false
        synchronized(lock) {
            if (_messages.value.none { it.id == m.id }) {
                _messages.value = _messages.value + m
                isNew = true
            }
        }
        if (isNew) write { msgDao.insertIfNew(m) }
    }

    fun markRead(peer: String) {
        // Collects only the copies flipped to read, so only those rows are written. The caller's
        // own messages are never touched.
        val changed = ArrayList<StoredMessage>()
        synchronized(lock) {
            _messages.value = _messages.value.map {
                if (it.peer == peer && !it.mine && !it.read) it.copy(read = true).also(changed::add) else it
            }
        }
        if (changed.isNotEmpty()) write { msgDao.putAll(changed) }
    }

    fun markReadByPeer(ids: Collection<String>) {
        // Only the caller's own messages are flipped. Ids that are unknown, not mine or already
        // readByPeer are ignored, and duplicate ids collapse in the set.
        val set = ids.toSet()
        val changed = ArrayList<StoredMessage>()
        synchronized(lock) {
            _messages.value = _messages.value.map {
                if (it.id in set && it.mine && !it.readByPeer) it.copy(readByPeer = true).also(changed::add) else it
            }
        }
        if (changed.isNotEmpty()) write { msgDao.putAll(changed) }
    }

    /**
     * Returns every incoming message id from the peer, read or unread, in cache order.
     */
    fun unreportedFrom(peer: String): List<String> =
        _messages.value.filter { it.peer == peer && !it.mine }.map { it.id }

    fun unreadCount(peer: String): Int =
        _messages.value.count { it.peer == peer && !it.mine && !it.read }

    fun updateFile(id: String, progress: Float, path: String? = null, error: String? = null) {
        // pending stays true while progress is below 1 and no error is set, and a null path keeps
        // the previous filePath. Example: progress 0.5 gives pending true; progress 1.0, or any
        // error, gives pending false.
        var changed: StoredMessage? = null
        synchronized(lock) {
            _messages.value = _messages.value.map { m ->
                if (m.id == id) {
                    val updated = m.copy(
                        pending = error == null && progress < 1f,
                        filePath = path ?: m.filePath,
                        progress = progress, error = error,
                    )
                    changed = updated
                    updated
                } else m
            }
        }
        // Intermediate progress changes only the cache. The row is written once progress reaches 1
        // or an error is set, so a restart before then loads the older row.
        changed?.let { if (progress >= 1f || error != null) write { msgDao.put(it) } }
    }

    fun findFileMessage(fileId: String): StoredMessage? = _messages.value.firstOrNull { it.id == fileId }

    fun delete(id: String) {
        // The database delete is queued even when the id was not in the cache.
        synchronized(lock) { _messages.value = _messages.value.filterNot { it.id == id } }
        write { msgDao.delete(id) }
    }

    /**
     * Apply edit only if `at` is newer than the current edit, so
     * delayed or reordered edits do not overwrite a newer one.
     */
    fun applyEdit(id: String, text: String, at: Long): Boolean {
        // A revoked message never takes edits, and an equal timestamp is rejected too. With
        // editedAt 100, an edit at 100 returns false and one at 101 applies.
        var changed: StoredMessage? = null
        synchronized(lock) {
            _messages.value = _messages.value.map { m ->
                if (m.id == id && !m.revoked && at > m.editedAt) m.copy(text = text, editedAt = at).also { changed = it } else m
            }
        }
        val m = changed ?: return false
        write { msgDao.put(m) }
        return true
    }

    // true = revoked now; false = already revoked or not found.
    fun revoke(id: String): Boolean {
        var changed: StoredMessage? = null
        synchronized(lock) {
            _messages.value = _messages.value.map { m ->
                if (m.id == id && !m.revoked) {
                    // Also delete the attached file, if any.
                    m.filePath?.let { runCatching { File(it).delete() } }
                    // Text, filePath and error are cleared while other fields stay, so the entry
                    // remains as revoked. The file deletion above runs on the calling thread
                    // inside the lock, and its failure is ignored.
                    m.copy(text = "", filePath = null, error = null, revoked = true).also { changed = it }
                } else m
            }
        }
        val m = changed ?: return false
        write { msgDao.put(m) }
        return true
    }

    fun byId(id: String): StoredMessage? = _messages.value.firstOrNull { it.id == id }

    fun markSent(id: String) {
        // Writes even when the message was not pending. An unknown id writes nothing.
        var changed: StoredMessage? = null
        synchronized(lock) {
            _messages.value = _messages.value.map { m ->
                if (m.id == id) m.copy(pending = false).also { changed = it } else m
            }
        }
        changed?.let { write { msgDao.put(it) } }
    }

    /**
     * Sorted here because add appends to the end instead of keeping ts order.
     */
    fun pendingFor(peer: String): List<StoredMessage> =
        _messages.value.filter { it.peer == peer && it.mine && it.pending }.sortedBy { it.ts }

    // ---- reading (instant, with in-memory cache) -------------------------------------------

    fun conversation(peer: String): List<StoredMessage> =
        _messages.value.filter { it.peer == peer }.sortedBy { it.ts }

    /** Full-text search in all conversations.*/
    fun search(q: String, limit: Int = 200): List<StoredMessage> {
        // Unlike the cache reads, this queries the DAO on the calling thread. Any exception,
        // including one raised while opening the database, yields an empty list.
        val t = q.trim(); if (t.isEmpty()) return emptyList()
        return runCatching { msgDao.search(t, limit) }.getOrDefault(emptyList())
    }

    /** Full-text search within a specific conversation.*/
    fun searchIn(peer: String, q: String, limit: Int = 200): List<StoredMessage> {
        val t = q.trim(); if (t.isEmpty()) return emptyList()
        return runCatching { msgDao.searchIn(peer, t, limit) }.getOrDefault(emptyList())
    }

    // ---- contacts ---------------------------------------------------------------

    fun seeContact(idKeyHex: String, name: String, relayKeyHex: String = "") {
        // A new contact gets now as both firstSeen and lastSeen. A known one keeps firstSeen and
        // verified, takes the new name, and keeps its old relayKeyHex when the new one is blank.
        // Example: with old relay "ab", passing "" keeps "ab" and passing "cd" replaces it.
        val now = System.currentTimeMillis()
        val updated: StoredContact
        synchronized(lock) {
            val old = _contacts.value.firstOrNull { it.idKeyHex == idKeyHex }
            if (old == null) {
                updated = StoredContact(idKeyHex, name, now, now, relayKeyHex)
                _contacts.value = _contacts.value + updated
            } else {
                updated = old.copy(name = name, lastSeen = now,
                    relayKeyHex = relayKeyHex.ifBlank { old.relayKeyHex })
                _contacts.value = _contacts.value.map { if (it.idKeyHex == idKeyHex) updated else it }
            }
        }
        write { contactDao.put(updated) }
    }

    fun setVerified(idKeyHex: String, verified: Boolean) {
        // An unknown id changes nothing and queues no write.
        var changed: StoredContact? = null
        synchronized(lock) {
            _contacts.value = _contacts.value.map { c ->
                if (c.idKeyHex == idKeyHex) c.copy(verified = verified).also { changed = it } else c
            }
        }
        changed?.let { write { contactDao.put(it) } }
    }

    fun contact(idKeyHex: String): StoredContact? = _contacts.value.firstOrNull { it.idKeyHex == idKeyHex }
}
