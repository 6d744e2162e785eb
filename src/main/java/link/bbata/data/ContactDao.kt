/*
 * Declares the contact queries: upserts keyed by idKeyHex, every contact newest-seen first, one
 * lookup by key, and a row count.
 */
package link.bbata.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ContactDao {
    @Upsert
    fun put(c: StoredContact)

    @Upsert
    fun putAll(cs: List<StoredContact>)

    @Query("SELECT * FROM contacts ORDER BY lastSeen DESC")
    fun all(): List<StoredContact>

    @Query("SELECT * FROM contacts WHERE idKeyHex = :key")
    fun byKey(key: String): StoredContact?

    @Query("SELECT COUNT(*) FROM contacts")
    fun count(): Int
}
