package link.bbata.protocol

import kotlinx.serialization.Serializable

/** Acknowledges how many bytes of file [id] have been received. */
@Serializable
data class FileAck(
    val id: String,
    val received: Long,
)
