/*
 * Serializable contact record, read from contacts.json during migration and cached by Store.
 */
package link.bbata.data

import kotlinx.serialization.Serializable

@Serializable
data class StoredContact(val idKeyHex: String, val name: String,
                         val firstSeen: Long, val lastSeen: Long, val relayKeyHex: String = "",
                         val verified: Boolean = false)
