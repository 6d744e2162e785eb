package link.bbata.data

import kotlinx.serialization.Serializable

/** DB에 저장된 메시지. `peer` — 대화 상대.
 *  `pending` — 내 메시지가 아직 전달되지 않음.
 *  `read` — 내가 읽음 (받은 메시지).
 *  `kind` — 메시지 종류, 기본값 "text". 파일이면 `fileName`/`fileSize`,
 *  `filePath` — 로컬 경로 (null — 파일이 아직 로컬에 없음);
 *  `progress` — 0f..1f, 파일이 로컬에 있으면 1f. 통화면 `callResult`,
 *  `callSeconds`, `callReason`. */
@Serializable
data class StoredMessage(
    val id: String,
    val peer: String,
    val mine: Boolean,
    val text: String,
    val ts: Long,
    val pending: Boolean = false,
    val read: Boolean = true,
    val kind: String = "text",
    val fileName: String? = null,
    val fileSize: Long = 0,
    val filePath: String? = null,
    val progress: Float = 1f,
    // 전달 오류가 있었으면 그 내용.
    val error: String? = null,
    // 상대가 메시지를 읽음.
    val readByPeer: Boolean = false,
    // 이 메시지가 답하는 메시지 (인용). null — 일반 메시지.
    val replyTo: String? = null,
    // 내가 보낸 파일의 원래 경로.
    val sourcePath: String? = null,
    val callResult: String? = null,
    val callSeconds: Int = 0,
    val callReason: String? = null,
    // >0 — 수정된 메시지 (마지막 수정 시각).
    val editedAt: Long = 0,
    // true — 회수된 메시지.
    val revoked: Boolean = false
)
