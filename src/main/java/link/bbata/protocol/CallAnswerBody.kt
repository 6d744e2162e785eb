/*
 * Serializable call-answer payload whose codec and video fields fall back to empty strings when
 * missing.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CallAnswerBody(
    val codec: String = "",   // 수신자 음성 코덱
    val video: String = "",
)
