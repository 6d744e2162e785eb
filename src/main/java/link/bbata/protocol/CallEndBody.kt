/*
 * Serializable call-end payload where why defaults to "hangup" and reason may be null.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallEndBody(
    val why: String = "hangup",
    val reason: String? = null,
)
