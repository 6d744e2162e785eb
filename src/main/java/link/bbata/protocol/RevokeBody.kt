package link.bbata.protocol

import kotlinx.serialization.Serializable

/** Revoke (unsend) body: the id of the message to take back. */
@Serializable
data class RevokeBody(val id: String)
