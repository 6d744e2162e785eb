package link.bbata.protocol

import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 와이어 포맷:  [1바이트 타입][4바이트 길이(big-endian)][페이로드]
 *
 * 길이는 **페이로드 바이트 수**(헤더 5바이트 제외)다. 최대 65536바이트.
 */
object Wire {

    fun encode(type: FrameType, payload: ByteArray): ByteArray {
        require(payload.size <= Limits.MAX_FRAME_BYTES) { "프레임이 상한을 넘음: ${payload.size}" }
        val out = ByteArrayOutputStream(5 + payload.size)
        out.write(type.code.toInt())
        val len = payload.size
        // High byte first; write keeps only the low 8 bits, so 300 becomes 00 00 01 2C.
        out.write((len ushr 24) and 0xFF)
        out.write((len ushr 16) and 0xFF)
        out.write((len ushr 8) and 0xFF)
        out.write(len and 0xFF)
        out.write(payload)
        return out.toByteArray()
    }

    /**
     * 바이트 스트림을 프레임으로 재조립하는 상태 기계.
     *
     * 프레임은 임의 청크로 나뉘어 들어올 수 있으므로 바이트를 누적하고
     * 헤더·길이가 갖춰지면 하나씩 뽑아낸다. 여러 프레임을 한 번에 반환할 수 있다.
     * 내부 버퍼는 `start`/`end` 두 커서로 append + compact 만 한다.
     */
    class Reassembler {
        private var buf = ByteArray(8192)
        private var start = 0
        private var end = 0

        /** 새로 붙은 [chunk] 로 완성된 프레임을 순서대로 반환(없으면 빈 리스트). */
        fun feed(chunk: ByteArray): List<Pair<FrameType, ByteArray>> {
            append(chunk)
            val frames = mutableListOf<Pair<FrameType, ByteArray>>()
            while (end - start >= HEADER) {
                // Each byte is masked because Byte is signed; bytes 00 00 01 2C give 300.
                val len = ((buf[start + 1].toInt() and 0xFF) shl 24) or
                    ((buf[start + 2].toInt() and 0xFF) shl 16) or
                    ((buf[start + 3].toInt() and 0xFF) shl 8) or
                    (buf[start + 4].toInt() and 0xFF)
                // A length over the cap throws out of feed instead of waiting for that much data.
                require(len in 0..Limits.MAX_FRAME_BYTES) { "프레임 길이 상한 초과: $len" }
                // Leave start unmoved so this header is parsed again once the rest of the payload
                // arrives.
                if (end - start < HEADER + len) break // 페이로드가 아직 덜 옴
                val code = buf[start]
                // 알 수 없는 타입의 프레임은 건너뛴다
                FrameType.from(code)?.let { frames += it to buf.copyOfRange(start + HEADER, start + HEADER + len) }
                start += HEADER + len
            }
            compact()
            return frames
        }

        /** 처리 끝난 앞부분을 버려 남은 데이터를 버퍼 앞으로 당긴다. */
        private fun compact() {
            if (start == 0) return
            val size = end - start
            if (size > 0) System.arraycopy(buf, start, buf, 0, size)
            start = 0
            end = size
        }

        /** [chunk]를 꼬리에 붙인다. 공간이 모자라면 먼저 compact, 그래도 모자라면 2배로 키운다. */
        private fun append(chunk: ByteArray) {
            if (end + chunk.size > buf.size) {
                compact()
                if (end + chunk.size > buf.size) {
                    var cap = buf.size
                    // With capacity 8192, end 8000 and a 10000-byte chunk, the capacity doubles
                    // twice to 32768.
                    while (cap < end + chunk.size) cap *= 2
                    buf = buf.copyOf(cap)
                }
            }
            chunk.copyInto(buf, end)
            end += chunk.size
        }

        /** 미완성 데이터를 버린다. */
        fun reset() {
            start = 0
            end = 0
        }

        private companion object {
            const val HEADER = 5
        }
    }
}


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
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Reified T lets the serializer be resolved at each call site.
 */
inline fun <reified T> T.toJsonBytes(): ByteArray =
    wireJson.encodeToString<T>(this).toByteArray(Charsets.UTF_8)
