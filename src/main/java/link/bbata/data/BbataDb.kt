package link.bbata.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The local SQLite store for messages and contacts. Messages are
 * indexed by (peer, ts) and by pending state.
 */
@Database(
    entities = [StoredMessage::class, StoredContact::class],
    version = 1,
    exportSchema = false,
)
abstract class BbataDb : RoomDatabase() {
    abstract fun messages(): MessageDao
    abstract fun contacts(): ContactDao

    companion object {
        const val DEFAULT_NAME = "bbata.db"

        /**
         * Lazy process-wide instance of the database under [DEFAULT_NAME].
         */
        @Volatile
        private var instance: BbataDb? = null

        /**
         * Open the database file [name]. The default name shares one
         * process-wide instance; any other name gets a fresh instance
         * on every call.
         */
        fun get(ctx: Context, name: String = DEFAULT_NAME): BbataDb {
            // Any name other than DEFAULT_NAME skips the cache, so two calls with the same name
            // give two separate instances on the same file.
            if (name != DEFAULT_NAME) return open(ctx, name)
            // The @Volatile read skips the lock once the instance is set. The second check inside
            // the lock stops two threads from both opening the default database.
            return instance ?: synchronized(this) {
                instance ?: open(ctx, name).also { instance = it }
            }
        }

        /**
         * Using applicationContext keeps the cached instance from holding an Activity context.
         */
        private fun open(ctx: Context, name: String): BbataDb =
            Room.databaseBuilder(ctx.applicationContext, BbataDb::class.java, name)
                .build()
    }
}
