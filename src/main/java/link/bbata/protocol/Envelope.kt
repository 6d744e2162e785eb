package link.bbata.protocol

import kotlinx.serialization.Serializable

/**
 * Addressing metadata plus payload.
 *
 * `id`      : message id.
 * `from`    : sender peer-id.
 * `to`      : recipient peer-id.
 * `ts`      : sender's timestamp.
 * `ttl`     : remaining hops.
 * `hops`    : hop count.
 * `payload` : encoded payload.
 * `sig`     : sender's Ed25519 signature over [signed], base64.
 */
@Serializable
data class Envelope(
    val id: String,
    val from: String,
    val to: String,
    val ts: Long,
    val ttl: Int = 4,
    val hops: Int = 0,
    val payload: String,
    val sig: String = "",
) {
    /** The signed bytes: every field but ttl and hops, which each relay changes. */
    fun signed(): ByteArray = "$id\n$from\n$to\n$ts\n$payload".toByteArray(Charsets.UTF_8)
}
