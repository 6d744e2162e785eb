package link.bbata.protocol

import kotlinx.serialization.Serializable

/** Typing indicator body. */
@Serializable
data class Typing(val typing: Boolean)
