/*
 * Declares a kotlinx-serializable record of four values, none defaulted, so decoding needs every
 * field.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkOffer(val ssid: String, val pass: String, val host: String, val port: Int)
