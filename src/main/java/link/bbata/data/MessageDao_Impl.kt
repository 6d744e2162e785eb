/*
 * Maps StoredMessage objects to and from rows of the SQLite messages table through Room,
 * implementing MessageDao. Writes use prepared-statement adapters that share one 21-column binding
 * order: an insert-or-ignore adapter, and an upsert pair that inserts and falls back to an UPDATE
 * keyed by id. Each read prepares its own statement, looks up every column index by name and
 * rebuilds StoredMessage values row by row, turning 0/1 integers back into booleans and SQL NULL
 * into null. Every method runs its work through performBlocking on the one shared RoomDatabase.
 * Each method that prepares its own statement closes it in a finally block, and the three mark
 * methods return how many rows they changed.
 */
package link.bbata.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Silences diagnostics about casts, deprecated calls and projections across the class; it has no
 * effect at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database handle used by all methods; each call passes it to performBlocking, which supplies
   * the connection that the statement runs on.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertIfNew; its INSERT OR IGNORE leaves an existing row with a clashing key
   * untouched instead of raising an error.
   */
  private val __insertAdapterOfStoredMessage: EntityInsertAdapter<StoredMessage>
  /**
   * Kotlin runs property initializers and init blocks in declaration order, so this block runs
   * before the upsert adapter further down is assigned; code placed here must not call put or
   * putAll, which read that later field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfStoredMessage = object : EntityInsertAdapter<StoredMessage>() {
      // The column list and the 21 placeholders must stay in the same order as the bind indices
      // below; adding a column means changing this SQL, every bind index and every read path
      // together.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `messages` (`id`,`peer`,`mine`,`text`,`ts`,`pending`,`read`,`kind`,`fileName`,`fileSize`,`filePath`,`progress`,`error`,`readByPeer`,`replyTo`,`sourcePath`,`callResult`,`callSeconds`,`callReason`,`editedAt`,`revoked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one message: booleans become 1 or 0, absent nullable strings become SQL NULL,
      // progress is widened to a double and callSeconds to a long; for example revoked = true
      // binds 1 at index 21.
      protected override fun bind(statement: SQLiteStatement, entity: StoredMessage) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peer)
        // SQLite has no boolean type, so flags are stored as integers; the read paths treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.text)
        // ts is stored as a plain 64-bit integer with no conversion, and the queries that sort by
        // time order on this value.
        statement.bindLong(5, entity.ts)
        val _tmp_1: Int = if (entity.pending) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.read) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        statement.bindText(8, entity.kind)
        // Copied into a local so the null test and the bind use the same value; null binds SQL
        // NULL rather than any text.
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFileName)
        }
        statement.bindLong(10, entity.fileSize)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFilePath)
        }
        // A float widens to a double exactly, and the read paths narrow it back with toFloat, so a
        // stored 0.25f comes back as 0.25f.
        statement.bindDouble(12, entity.progress.toDouble())
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpError)
        }
        val _tmp_3: Int = if (entity.readByPeer) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmpReplyTo: String? = entity.replyTo
        if (_tmpReplyTo == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpReplyTo)
        }
        val _tmpSourcePath: String? = entity.sourcePath
        if (_tmpSourcePath == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSourcePath)
        }
        val _tmpCallResult: String? = entity.callResult
        if (_tmpCallResult == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpCallResult)
        }
        // callSeconds is an Int bound as a long; because it came from an Int, reading it back with
        // toInt restores the original, for example 90 stays 90.
        statement.bindLong(18, entity.callSeconds.toLong())
        val _tmpCallReason: String? = entity.callReason
        if (_tmpCallReason == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpCallReason)
        }
        // editedAt, like ts, goes in as a raw long with no conversion.
        statement.bindLong(20, entity.editedAt)
        val _tmp_4: Int = if (entity.revoked) 1 else 0
        statement.bindLong(21, _tmp_4.toLong())
      }
    }
  }

  /**
   * Inserts m unless a row with the same key already exists, on a writable connection inside a
   * transaction. The result is the new row id, or -1 when the IGNORE clause skipped the row, so a
   * caller can tell a new message from one already stored.
   */
  public override fun insertIfNew(m: StoredMessage): Long = performBlocking(__db, false,
      true) { _connection ->
    return@performBlocking __insertAdapterOfStoredMessage.insertAndReturnId(_connection, m)
  }

  /**
   * Stores m whether or not it exists: the upsert adapter tries the plain INSERT and, when that
   * fails on a uniqueness constraint, runs the UPDATE keyed by id, which rewrites every column.
   */
  public override fun put(m: StoredMessage): Unit = performBlocking(__db, false, true) {
      _connection ->
    __upsertAdapterOfStoredMessage.upsert(_connection, m)
  }

  /**
   * Runs the same upsert for each message in order inside a single transaction, so an exception
   * partway rolls back the whole batch. If ms holds two messages with the same id, the later one
   * wins, because its INSERT clashes and the UPDATE overwrites the first. An empty list writes
   * nothing.
   */
  public override fun putAll(ms: List<StoredMessage>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __upsertAdapterOfStoredMessage.upsert(_connection, ms)
  }

  /**
   * Pairs a plain INSERT with an UPDATE; unlike INSERT OR REPLACE, the fallback changes the
   * existing row in place instead of deleting it and inserting a new one.
   */
  private val __upsertAdapterOfStoredMessage: EntityUpsertAdapter<StoredMessage> =
      EntityUpsertAdapter<StoredMessage>(object : EntityInsertAdapter<StoredMessage>() {
    // No conflict clause here, so a duplicate id raises the constraint error that the upsert
    // adapter relies on to switch to the UPDATE.
    protected override fun createQuery(): String =
        "INSERT INTO `messages` (`id`,`peer`,`mine`,`text`,`ts`,`pending`,`read`,`kind`,`fileName`,`fileSize`,`filePath`,`progress`,`error`,`readByPeer`,`replyTo`,`sourcePath`,`callResult`,`callSeconds`,`callReason`,`editedAt`,`revoked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Same 21 bindings in the same order as the insert-or-ignore adapter above; the two must be
    // changed together.
    protected override fun bind(statement: SQLiteStatement, entity: StoredMessage) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.peer)
      val _tmp: Int = if (entity.mine) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindText(4, entity.text)
      statement.bindLong(5, entity.ts)
      val _tmp_1: Int = if (entity.pending) 1 else 0
      statement.bindLong(6, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.read) 1 else 0
      statement.bindLong(7, _tmp_2.toLong())
      statement.bindText(8, entity.kind)
      val _tmpFileName: String? = entity.fileName
      if (_tmpFileName == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpFileName)
      }
      statement.bindLong(10, entity.fileSize)
      val _tmpFilePath: String? = entity.filePath
      if (_tmpFilePath == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpFilePath)
      }
      statement.bindDouble(12, entity.progress.toDouble())
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpError)
      }
      val _tmp_3: Int = if (entity.readByPeer) 1 else 0
      statement.bindLong(14, _tmp_3.toLong())
      val _tmpReplyTo: String? = entity.replyTo
      if (_tmpReplyTo == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpReplyTo)
      }
      val _tmpSourcePath: String? = entity.sourcePath
      if (_tmpSourcePath == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpSourcePath)
      }
      val _tmpCallResult: String? = entity.callResult
      if (_tmpCallResult == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpCallResult)
      }
      statement.bindLong(18, entity.callSeconds.toLong())
      val _tmpCallReason: String? = entity.callReason
      if (_tmpCallReason == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpCallReason)
      }
      statement.bindLong(20, entity.editedAt)
      val _tmp_4: Int = if (entity.revoked) 1 else 0
      statement.bindLong(21, _tmp_4.toLong())
    }
  }, object : EntityDeleteOrUpdateAdapter<StoredMessage>() {
    // Overwrites all 21 columns, id included, of the row whose id matches the 22nd parameter.
    protected override fun createQuery(): String =
        "UPDATE `messages` SET `id` = ?,`peer` = ?,`mine` = ?,`text` = ?,`ts` = ?,`pending` = ?,`read` = ?,`kind` = ?,`fileName` = ?,`fileSize` = ?,`filePath` = ?,`progress` = ?,`error` = ?,`readByPeer` = ?,`replyTo` = ?,`sourcePath` = ?,`callResult` = ?,`callSeconds` = ?,`callReason` = ?,`editedAt` = ?,`revoked` = ? WHERE `id` = ?"

    // Binds the same values as the inserts, then binds the id a second time at index 22 for the
    // WHERE clause.
    protected override fun bind(statement: SQLiteStatement, entity: StoredMessage) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.peer)
      val _tmp: Int = if (entity.mine) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindText(4, entity.text)
      statement.bindLong(5, entity.ts)
      val _tmp_1: Int = if (entity.pending) 1 else 0
      statement.bindLong(6, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.read) 1 else 0
      statement.bindLong(7, _tmp_2.toLong())
      statement.bindText(8, entity.kind)
      val _tmpFileName: String? = entity.fileName
      if (_tmpFileName == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpFileName)
      }
      statement.bindLong(10, entity.fileSize)
      val _tmpFilePath: String? = entity.filePath
      if (_tmpFilePath == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpFilePath)
      }
      statement.bindDouble(12, entity.progress.toDouble())
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpError)
      }
      val _tmp_3: Int = if (entity.readByPeer) 1 else 0
      statement.bindLong(14, _tmp_3.toLong())
      val _tmpReplyTo: String? = entity.replyTo
      if (_tmpReplyTo == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpReplyTo)
      }
      val _tmpSourcePath: String? = entity.sourcePath
      if (_tmpSourcePath == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpSourcePath)
      }
      val _tmpCallResult: String? = entity.callResult
      if (_tmpCallResult == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpCallResult)
      }
      statement.bindLong(18, entity.callSeconds.toLong())
      val _tmpCallReason: String? = entity.callReason
      if (_tmpCallReason == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpCallReason)
      }
      statement.bindLong(20, entity.editedAt)
      val _tmp_4: Int = if (entity.revoked) 1 else 0
      statement.bindLong(21, _tmp_4.toLong())
      // Because entity.id fills both SET id and WHERE id, the key stays the same while every other
      // column is rewritten.
      statement.bindText(22, entity.id)
    }
  })

  /**
   * Returns every stored message in ascending ts order; rows sharing a ts come back in whatever
   * order SQLite yields.
   */
  public override fun all(): List<StoredMessage> {
    val _sql: String = "SELECT * FROM messages ORDER BY ts"
    // The flags ask for a read-only connection and no transaction, as in every query method here;
    // the writes pass false and true instead.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by name, so SELECT * maps correctly even if the table's column order
        // differs from the entity's; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        // Starts empty, so an empty table yields an empty list rather than null.
        val _result: MutableList<StoredMessage> = mutableListOf()
        // step advances to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: StoredMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          // Read as a long and narrowed; 0 gives false and any other value true, so a stored 1
          // gives mine = true.
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // NULL has to be tested with isNull before getText, so an absent file name comes back as
          // null instead of text.
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          // Narrowed back from the double that the bind step stored.
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          // The value was stored from an Int, so narrowing with toInt gives back the original
          // number.
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          // Positional constructor call: the argument order must match StoredMessage's parameter
          // order; if two parameters of the same type were swapped there, values would be assigned
          // to the wrong fields without any error.
          _item =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
          _result.add(_item)
        }
        // Last expression of the lambda, so performBlocking returns this list to the caller.
        _result
      } finally {
        // Releases the prepared statement on every path, including exceptions thrown while mapping
        // rows.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by id and returns null when nothing matches; only the first row is read,
   * even if more than one matched.
   */
  public override fun byId(id: String): StoredMessage? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter indices start at 1; index 1 is the only ? in the WHERE clause.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: StoredMessage?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          _result =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Total row count of the table across all peers, read without a transaction.
   */
  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column, COUNT(*); the long is narrowed to Int, which holds counts
          // up to 2147483647.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) returns one row even for an empty table, so this branch is reached only if
          // step finds no row at all.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Messages of one peer, newest first, at most limit of them; limit 20 returns the 20 latest by
   * ts. SQLite treats a negative LIMIT as no limit and LIMIT 0 as no rows.
   */
  public override fun recent(peer: String, limit: Int): List<StoredMessage> {
    val _sql: String = "SELECT * FROM messages WHERE peer = ? ORDER BY ts DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 binds peer and index 2 the LIMIT value, following the order of the ? marks in
        // the SQL.
        _stmt.bindText(_argIndex, peer)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<StoredMessage> = mutableListOf()
        // Rows arrive newest first; a caller that wants chronological order has to reverse the
        // list.
        while (_stmt.step()) {
          val _item: StoredMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          _item =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Own messages (mine = 1) to peer that still have pending set, oldest first by ts; once markSent
   * clears the flag, a message no longer appears here.
   */
  public override fun pendingFor(peer: String): List<StoredMessage> {
    val _sql: String = "SELECT * FROM messages WHERE peer = ? AND mine = 1 AND pending = 1 ORDER BY ts"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only peer is bound; the mine and pending tests are literals in the SQL.
        _stmt.bindText(_argIndex, peer)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<StoredMessage> = mutableListOf()
        // Every row here has mine and pending equal to 1, so both flags map to true.
        while (_stmt.step()) {
          val _item: StoredMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          _item =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts incoming (mine = 0) messages from peer not yet marked read; markRead sets read = 1 on
   * exactly this set, so immediately after it this returns 0 for that peer.
   */
  public override fun unreadCount(peer: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE peer = ? AND mine = 0 AND read = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, peer)
        val _result: Int
        // As in count, COUNT(*) always yields one row; 0 is used only if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ids of incoming messages from peer whose readByPeer flag is still 0. Passing them to
   * markReadByPeer sets the flag, after which they drop out of this list. There is no ORDER BY, so
   * the order of ids is not defined.
   */
  public override fun unreportedFrom(peer: String): List<String> {
    val _sql: String = "SELECT id FROM messages WHERE peer = ? AND mine = 0 AND readByPeer = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only id is selected, so it sits at column 0 and needs no lookup by name.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches all peers for non-revoked messages whose text or file name contains q, newest first,
   * up to limit rows. q is placed inside a LIKE pattern as given, so % and _ in q act as
   * wildcards, and SQLite's LIKE ignores case only for ASCII letters by default.
   */
  public override fun search(q: String, limit: Int): List<StoredMessage> {
    // trimMargin removes everything up to and including each leading |, so the SQL text carries
    // none of the source indentation.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE revoked = 0
        |          AND (text LIKE '%' || ? || '%' OR fileName LIKE '%' || ? || '%')
        |        ORDER BY ts DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // q fills both ? marks, one for text and one for fileName; q = "cat" becomes '%cat%' and
        // matches "Concatenate" too. When fileName is NULL its LIKE yields NULL, so that row can
        // match only through text.
        _stmt.bindText(_argIndex, q)
        _argIndex = 2
        _stmt.bindText(_argIndex, q)
        _argIndex = 3
        // The LIMIT is the third parameter, after the two copies of q.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<StoredMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoredMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          _item =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same search as search but restricted to one peer; the parameters are peer, q twice, then
   * limit, matching the four ? marks in order.
   */
  public override fun searchIn(
    peer: String,
    q: String,
    limit: Int,
  ): List<StoredMessage> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE peer = ? AND revoked = 0
        |          AND (text LIKE '%' || ? || '%' OR fileName LIKE '%' || ? || '%')
        |        ORDER BY ts DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        _argIndex = 2
        _stmt.bindText(_argIndex, q)
        _argIndex = 3
        _stmt.bindText(_argIndex, q)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfReadByPeer: Int = getColumnIndexOrThrow(_stmt, "readByPeer")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _columnIndexOfCallResult: Int = getColumnIndexOrThrow(_stmt, "callResult")
        val _columnIndexOfCallSeconds: Int = getColumnIndexOrThrow(_stmt, "callSeconds")
        val _columnIndexOfCallReason: Int = getColumnIndexOrThrow(_stmt, "callReason")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfRevoked: Int = getColumnIndexOrThrow(_stmt, "revoked")
        val _result: MutableList<StoredMessage> = mutableListOf()
        // Rows are newest first and capped by limit, as in search.
        while (_stmt.step()) {
          val _item: StoredMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp_1 != 0
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpReadByPeer: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReadByPeer).toInt()
          _tmpReadByPeer = _tmp_3 != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          val _tmpCallResult: String?
          if (_stmt.isNull(_columnIndexOfCallResult)) {
            _tmpCallResult = null
          } else {
            _tmpCallResult = _stmt.getText(_columnIndexOfCallResult)
          }
          val _tmpCallSeconds: Int
          _tmpCallSeconds = _stmt.getLong(_columnIndexOfCallSeconds).toInt()
          val _tmpCallReason: String?
          if (_stmt.isNull(_columnIndexOfCallReason)) {
            _tmpCallReason = null
          } else {
            _tmpCallReason = _stmt.getText(_columnIndexOfCallReason)
          }
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpRevoked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRevoked).toInt()
          _tmpRevoked = _tmp_4 != 0
          _item =
              StoredMessage(_tmpId,_tmpPeer,_tmpMine,_tmpText,_tmpTs,_tmpPending,_tmpRead,_tmpKind,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpProgress,_tmpError,_tmpReadByPeer,_tmpReplyTo,_tmpSourcePath,_tmpCallResult,_tmpCallSeconds,_tmpCallReason,_tmpEditedAt,_tmpRevoked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the message with this id; an unknown id deletes nothing and raises no error. Unlike
   * the mark methods, it does not report how many rows were removed.
   */
  public override fun delete(id: String) {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    // The flags ask for a writable connection inside a transaction, as in every write method here.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every unread incoming message from peer as read and returns how many rows changed. The
   * read = 0 filter keeps already-read rows out of the count: with 3 unread among 5 incoming, the
   * first call returns 3 and an immediate second call returns 0.
   */
  public override fun markRead(peer: String): Int {
    val _sql: String = "UPDATE messages SET read = 1 WHERE peer = ? AND mine = 0 AND read = 0"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, peer)
        _stmt.step()
        // Reads SQLite's changed-row count for the UPDATE just stepped, on the same connection and
        // before any other statement runs there, and makes it the lambda's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets readByPeer on each listed id that is still 0 and returns the number of rows changed. The
   * SQL is built on every call because the IN list needs one ? per id: three ids give IN (?,?,?).
   */
  public override fun markReadByPeer(ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET readByPeer = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes _inputSize comma-separated ? marks; an empty list writes none,
    // SQLite accepts the empty IN () as matching no rows, and the call returns 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The readByPeer = 0 test keeps repeated ids and rows already set out of the count; ids a, a,
    // b with only b still unset return 1.
    _stringBuilder.append(") AND readByPeer = 0")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds in list order starting at 1, so the k-th id fills the k-th placeholder.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // Same changed-row read as in markRead, taken before the statement is closed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears pending on one message and returns 1 when it was pending, or 0 when it was already sent
   * or no row has that id, so a caller can tell the first transition from a repeat.
   */
  public override fun markSent(id: String): Int {
    val _sql: String = "UPDATE messages SET pending = 0 WHERE id = ? AND pending = 1"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // The pending = 1 filter makes this count 0 on every repeat call for the same id.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this DAO depends on; the list is empty because every column maps
   * directly to text, an integer or a real.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
