package link.bbata.protocol

import kotlinx.serialization.Serializable

/**
 * YOU_ARE body: how a peer saw this device. [via] is "ble" or "lan"; [ip]/[port] are blank/0 over BLE.
 */
@Serializable
data class SeenFrom(
    val ip: String = "",
    val port: Int = 0,
    val via: String,
    val ts: Long,
)
