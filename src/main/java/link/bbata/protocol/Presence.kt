/*
 * Serializable record of a Boolean and a Long ts, both required when decoding.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Presence(val active: Boolean, val ts: Long)
