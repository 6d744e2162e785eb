/*
 * Serializable message record whose kind defaults to "text" and whose optional replyTo defaults to
 * null.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Content(
    val id: String = "",
    val kind: String = "text",
    val text: String = "",
    val replyTo: String? = null
)
