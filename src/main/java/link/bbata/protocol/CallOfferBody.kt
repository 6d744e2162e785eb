/*
 * Serializable call-offer payload holding two string lists; absent fields decode to empty lists.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallOfferBody(
    val codecs: List<String> = emptyList(),
    val video: List<String> = emptyList()
)
