/*
 * Carries out ContactDao against the `contacts` table. Writes go through one upsert adapter that
 * combines an INSERT with an UPDATE keyed on idKeyHex, and each write call runs inside a
 * transaction. Reads open a prepared statement on a read-only connection, bind any key, map each
 * row into StoredContact by column name and close the statement in `finally`. `verified` is stored
 * as an integer and turned back into a Boolean on read.
 */
package link.bbata.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  /**
   * Tries the insert first; if the insert fails on the idKeyHex key conflict, the update runs
   * instead, so put and putAll never create duplicate rows.
   */
  private val __upsertAdapterOfStoredContact: EntityUpsertAdapter<StoredContact>

  init {
    this.__db = __db
    val _insertAdapter = object : EntityInsertAdapter<StoredContact>() {
      // The order of the column list fixes bind positions 1 to 6 in bind() below.
      protected override fun createQuery(): String = "INSERT INTO `contacts` (`idKeyHex`,`name`,`firstSeen`,`lastSeen`,`relayKeyHex`,`verified`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoredContact) {
        statement.bindText(1, entity.idKeyHex)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.firstSeen)
        statement.bindLong(4, entity.lastSeen)
        statement.bindText(5, entity.relayKeyHex)
        // Stored as 1 or 0. Reads treat any nonzero value as true, so a 1 written here reads back
        // as true.
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }

    val _updateAdapter = object : EntityDeleteOrUpdateAdapter<StoredContact>() {
      // SET rewrites idKeyHex to the same value used in WHERE (position 7), so an update never
      // changes a contact's key.
      protected override fun createQuery(): String = "UPDATE `contacts` SET `idKeyHex` = ?,`name` = ?,`firstSeen` = ?,`lastSeen` = ?,`relayKeyHex` = ?,`verified` = ? WHERE `idKeyHex` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StoredContact) {
        statement.bindText(1, entity.idKeyHex)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.firstSeen)
        statement.bindLong(4, entity.lastSeen)
        statement.bindText(5, entity.relayKeyHex)
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.idKeyHex)
      }
    }
    this.__upsertAdapterOfStoredContact = EntityUpsertAdapter<StoredContact>(_insertAdapter, _updateAdapter)
  }

  /**
   * performBlocking(db, readOnly = false, inTransaction = true) runs the upsert as a write inside
   * a transaction.
   */
  public override fun put(c: StoredContact): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfStoredContact.upsert(_connection, c)
  }

  /**
   * The whole list shares one transaction, so an exception partway through rolls back rows already
   * written from it. Duplicate keys within the list end with the last entry's values.
   */
  public override fun putAll(cs: List<StoredContact>): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfStoredContact.upsert(_connection, cs)
  }

  /**
   * Runs on a read-only connection without a transaction. Contacts with equal lastSeen come back
   * in no defined order.
   */
  public override fun all(): List<StoredContact> {
    val _sql: String = "SELECT * FROM contacts ORDER BY lastSeen DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name and not by position; a missing column throws before any
        // row is read.
        val _columnIndexOfIdKeyHex: Int = getColumnIndexOrThrow(_stmt, "idKeyHex")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRelayKeyHex: Int = getColumnIndexOrThrow(_stmt, "relayKeyHex")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _result: MutableList<StoredContact> = mutableListOf()
        // Each step() moves to the next row. An empty table gives an empty list, never null.
        while (_stmt.step()) {
          val _item: StoredContact
          val _tmpIdKeyHex: String
          _tmpIdKeyHex = _stmt.getText(_columnIndexOfIdKeyHex)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRelayKeyHex: String
          _tmpRelayKeyHex = _stmt.getText(_columnIndexOfRelayKeyHex)
          val _tmpVerified: Boolean
          val _tmp: Int
          // The integer comes back as a Long and is narrowed before the nonzero test. For example,
          // a stored 1 gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          _item = StoredContact(_tmpIdKeyHex,_tmpName,_tmpFirstSeen,_tmpLastSeen,_tmpRelayKeyHex,_tmpVerified)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun byKey(key: String): StoredContact? {
    val _sql: String = "SELECT * FROM contacts WHERE idKeyHex = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The key is bound to the single `?` in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfIdKeyHex: Int = getColumnIndexOrThrow(_stmt, "idKeyHex")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRelayKeyHex: Int = getColumnIndexOrThrow(_stmt, "relayKeyHex")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _result: StoredContact?
        if (_stmt.step()) {
          val _tmpIdKeyHex: String
          _tmpIdKeyHex = _stmt.getText(_columnIndexOfIdKeyHex)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRelayKeyHex: String
          _tmpRelayKeyHex = _stmt.getText(_columnIndexOfRelayKeyHex)
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          _result = StoredContact(_tmpIdKeyHex,_tmpName,_tmpFirstSeen,_tmpLastSeen,_tmpRelayKeyHex,_tmpVerified)
        } else {
          // No contact with that key gives null and not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM contacts"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, so the 0 branch is a fallback; an empty table
        // already yields 0 from the row itself.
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

  public companion object {
    /**
     * Empty because the only non-text field, `verified`, is converted inline with 1/0 and needs no
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
