/*
 * Supplies the concrete database behind BbataDb and the Room hooks that open it. The open delegate
 * creates both tables, their indexes and the identity row for a new file, and checks an existing
 * file's `messages` and `contacts` tables against the expected columns and indexes. The
 * invalidation tracker is built over the same two tables and started on every open, so writes
 * through either DAO are reported to observers. Each DAO is built lazily on first request and
 * reused after that.
 */
package link.bbata.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The schema that createAllTables writes and the schema that onValidateSchema expects have to be
 * kept in step, column for column; a table created by one but rejected by the other fails every
 * later open.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BbataDb_Impl : BbataDb() {
  /**
   * Kotlin's default `lazy` is synchronized, so concurrent first calls to messages() still share
   * one MessageDao_Impl bound to this database.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "7fcaccb82dac90deb78c0ea8c0c7aeff", "f820836f0eb8e2c1c04df781242f2361") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every NOT NULL column here must have notNull = true in onValidateSchema. The nullable
        // ones (fileName, filePath, error, replyTo, sourcePath, callResult, callReason) must have
        // false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `peer` TEXT NOT NULL, `mine` INTEGER NOT NULL, `text` TEXT NOT NULL, `ts` INTEGER NOT NULL, `pending` INTEGER NOT NULL, `read` INTEGER NOT NULL, `kind` TEXT NOT NULL, `fileName` TEXT, `fileSize` INTEGER NOT NULL, `filePath` TEXT, `progress` REAL NOT NULL, `error` TEXT, `readByPeer` INTEGER NOT NULL, `replyTo` TEXT, `sourcePath` TEXT, `callResult` TEXT, `callSeconds` INTEGER NOT NULL, `callReason` TEXT, `editedAt` INTEGER NOT NULL, `revoked` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peer_ts` ON `messages` (`peer`, `ts`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_pending` ON `messages` (`pending`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`idKeyHex` TEXT NOT NULL, `name` TEXT NOT NULL, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `relayKeyHex` TEXT NOT NULL, `verified` INTEGER NOT NULL, PRIMARY KEY(`idKeyHex`))")
        // Records the schema hash in the database file so that a later open can compare it with
        // the delegate's hash. INSERT OR REPLACE on a fixed id keeps it to a single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7fcaccb82dac90deb78c0ea8c0c7aeff')")
      }

      // Drops only the two entity tables; room_master_table and its stored hash stay in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Runs on every open, not only the first, so change tracking is active on each connection
      // the database opens.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. With version 1 and no migrations registered, there is no
      // path here that calls it yet.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table, reads the live one and compares them. The
      // first mismatch returns false, with an Expected/Found text that names the table and its
      // entity class. Room treats a false result as a failed open.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary-key position, default value and
        // origin. Position 1 makes `id` the only key column; 0 marks a column as outside the key.
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mine", TableInfo.Column("mine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("read", TableInfo.Column("read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("readByPeer", TableInfo.Column("readByPeer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyTo", TableInfo.Column("replyTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sourcePath", TableInfo.Column("sourcePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callResult", TableInfo.Column("callResult", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callSeconds", TableInfo.Column("callSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callReason", TableInfo.Column("callReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("revoked", TableInfo.Column("revoked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means an existing `messages` table that carries any foreign key fails
        // validation.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_peer_ts", false, listOf("peer", "ts"),
            listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_pending", false, listOf("pending"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        // TableInfo equality covers the table name, columns, foreign keys and indices. A column
        // that differs only in type or nullability counts as a mismatch.
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(link.bbata.data.StoredMessage).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // `contacts` is keyed only by idKeyHex (position 1) and has no secondary index, so the
        // lastSeen ordering used by ContactDao.all() is not index-backed.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("idKeyHex", TableInfo.Column("idKeyHex", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("firstSeen", TableInfo.Column("firstSeen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("relayKeyHex", TableInfo.Column("relayKeyHex", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(link.bbata.data.StoredContact).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables and no views, so the tracker watches just `messages` and
   * `contacts`. A table added to the schema has to be named here too, or its writes go unreported.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "contacts")
  }

  /**
   * Deletes the rows in both tables. The first argument, false, states that the schema has no
   * foreign keys, in line with the empty sets above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "messages", "contacts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. ContactDao_Impl
   * declares none.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs and, below, no auto-migrations. Moving past version 1 therefore needs
   * migrations supplied to the database builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun messages(): MessageDao = _messageDao.value

  public override fun contacts(): ContactDao = _contactDao.value
}
