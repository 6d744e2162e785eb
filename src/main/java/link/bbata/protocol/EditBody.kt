package link.bbata.protocol

import kotlinx.serialization.Serializable

/** Edit body. */
@Serializable
data class EditBody(
    val id: String,
    val text: String,
    val ts: Long,
)
