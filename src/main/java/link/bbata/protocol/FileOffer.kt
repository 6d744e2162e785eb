package link.bbata.protocol

import kotlinx.serialization.Serializable

// Offer of a file transfer; `mime` falls back to a generic binary type when absent.
@Serializable
data class FileOffer(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String = "application/octet-stream",
    val sha: String,
)
