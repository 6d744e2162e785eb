package link.bbata.protocol

import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 와이어포맷 버전 */
const val PROTOCOL_VERSION = 9

val BBATA_SERVICE_UUID: UUID = UUID.fromString("b7a70001-9c4e-4f2a-8d61-3f7ac9e10b55")
val BBATA_TX_UUID: UUID = UUID.fromString("b7a70002-9c4e-4f2a-8d61-3f7ac9e10b55") // 클라→서버 Write
val BBATA_RX_UUID: UUID = UUID.fromString("b7a70003-9c4e-4f2a-8d61-3f7ac9e10b55") // 서버→클라 Notify
/**
 * Standard Bluetooth Client Characteristic Configuration descriptor; a client writes it to turn on
 * notifications for the RX characteristic.
 */
val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** 모르는 필드는 무시하고 기본값도 인코딩하는 와이어용 Json */
val WireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Reified T lets the serializer be resolved at each call site.
 */
inline fun <reified T> T.toJsonBytes(): ByteArray =
    WireJson.encodeToString<T>(this).toByteArray(Charsets.UTF_8)
