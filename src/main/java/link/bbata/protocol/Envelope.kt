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
)
