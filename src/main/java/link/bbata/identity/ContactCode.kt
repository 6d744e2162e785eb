package link.bbata.identity

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * 연락처(QR) 포맷 `bbata:<hex 공개키>:<이름>`. 중계노드 키가 있으면 끝에
 * `:relayhex` 를 붙인다. 링크 공유 형식은
 * `bbata://add?k=<hex>&n=<name>&r=<relayhex>`.
 */
object ContactCode {
    private const val PREFIX = "bbata:"

    /** 공유용 deep link. 이름은 20자까지 URL 인코딩, 중계노드 키가 있으면 `&r=` 로 덧붙인다. */
    fun link(publicKey: ByteArray, name: String, relayKey: ByteArray? = null): String =
        "bbata://add?k=${Identity.hex(publicKey)}&n=${URLEncoder.encode(name.take(20), "UTF-8")}" +
            (relayKey?.let { "&r=${Identity.hex(it)}" } ?: "")

    /** 링크에서 (공개키, 이름) 만 반환한다(중계노드 키는 parseLink). */
    fun fromLink(uri: String): Pair<ByteArray, String>? = parseLink(uri)?.let { it.key to it.name }

    /** 전체 해석: 공개키 + 이름 + (있으면) 32바이트 중계노드 키. */
    fun parseLink(uri: String): Parsed? {
        if (!uri.startsWith("bbata://add?")) return null
        var key: String? = null; var n: String? = null; var r: String? = null
        for (kv in uri.removePrefix("bbata://add?").split('&')) {
            val eq = kv.indexOf('='); if (eq <= 0) continue
            val k = kv.substring(0, eq); val v = kv.substring(eq + 1)
            when (k) {
                "k" -> key = v
                "n" -> n = runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
                "r" -> r = v
            }
        }
        val k = key ?: return null
        // Only the key goes through decode: a name may hold colons, which decode splits on.
        val parsed = decode("$PREFIX$k") ?: return null
        val rk = r?.let { hexToBytes(it) }?.takeIf { it.size == 32 }
        return Parsed(parsed.key, n.orEmpty(), rk)
    }

    private fun hexToBytes(hex: String): ByteArray? = Identity.unhex(hex)

    /** 상대에게 보낼 초대 메시지 텍스트(채팅앱 인텐트용). */
    fun shareText(publicKey: ByteArray, name: String, relayKey: ByteArray? = null): String = """
        $name 님이 빠링으로 초대했습니다.
        ${link(publicKey, name, relayKey)}
    """.trimIndent()

    fun encode(publicKey: ByteArray, name: String, relayKey: ByteArray? = null): String {
        // 이름은 20자까지, 콜론은 필드 구분자라 공백으로 바꾼다.
        // 중계노드 키가 있으면 세 번째 세그먼트로 붙인다.
        val rk = relayKey?.let { ":${Identity.hex(it)}" } ?: ""
        val safeName = name.take(20).replace(':', ' ')
        return "$PREFIX${Identity.hex(publicKey)}:$safeName$rk"
    }

    data class Parsed(val key: ByteArray, val name: String, val relayKey: ByteArray?)

    fun decode(raw: String): Parsed? {
        if (!raw.startsWith(PREFIX)) return null
        // [0]공개키 [1]이름 [2]중계노드 키(선택)
        val payload = raw.removePrefix(PREFIX)
        val parts = payload.split(":")
        val key = Identity.unhex(parts.getOrElse(0) { "" }) ?: return null
        val name = parts.getOrElse(1) { "" }.ifBlank { "" }
        val rk = parts.getOrNull(2)?.let { Identity.unhex(it) }
        return Parsed(key, name, rk)
    }

    fun bitmap(content: String, size: Int = 640): Bitmap? = runCatching {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        bmp
    }.getOrNull()
}
