package link.bbata.data

import kotlinx.serialization.Serializable

/** Сообщение в БД. `peer` — собеседник.
 *  `pending` — своё сообщение ещё не доставлено.
 *  `read` — прочитано нами (для входящих).
 *  `kind` — тип сообщения, по умолчанию "text". Для файлов: `fileName`/`fileSize`,
 *  `filePath` — локальный путь (null — файла локально ещё нет);
 *  `progress` — 0f..1f, 1f когда файл локально. Для звонков: `callResult`,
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
    // Текст ошибки доставки, если она была.
    val error: String? = null,
    // Собеседник прочитал сообщение.
    val readByPeer: Boolean = false,
    // Сообщение, на которое это — ответ (цитата). null — обычное.
    val replyTo: String? = null,
    // Исходный путь своего файла.
    val sourcePath: String? = null,
    val callResult: String? = null,
    val callSeconds: Int = 0,
    val callReason: String? = null,
    // >0 — сообщение отредактировано (момент последней правки).
    val editedAt: Long = 0,
    // true — сообщение отозвано.
    val revoked: Boolean = false
)
