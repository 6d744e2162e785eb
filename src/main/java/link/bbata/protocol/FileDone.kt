/*
 * Serializable message carrying only a string id, like the id field in FileOffer and FileAck.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FileDone(
    val id: String,
)
