/*
 * Defines a kotlinx-serializable greeting record; every field after sig has a default, so encoded
 * input that lacks those fields still decodes.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val eph: String,
    val idPub: String,
    val name: String,
    val nonce: String,
    val sig: String,
    val links: List<String> = emptyList(),
    val ephId: String = "",
    val ver: Int = 1,
    val relayKey: String = "",
    val lanPort: Int = 0,
)
