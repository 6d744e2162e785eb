package link.bbata.crypto

import com.google.crypto.tink.subtle.ChaCha20Poly1305
import link.bbata.identity.Identity
import link.bbata.protocol.Hello
import link.bbata.protocol.Limits
import link.bbata.protocol.PROTOCOL_VERSION
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

/**
 * 세션 양 끝 구현.
 * - handshake: X25519 키 합의 + 신원키로 서명해 중간자 차단
 * - cipher:    방향별 키 ChaCha20-Poly1305 + 오름차순 카운터(리플레이 차단)
 */
class Session private constructor(
    private val sendAead: ChaCha20Poly1305,
    private val recvAead: ChaCha20Poly1305,
    val peerIdentityKey: ByteArray,
    val peerName: String,
    val peerLinks: List<String>,
    val peerEphId: String,
    val peerVersion: Int,
    /** 피어의 릴레이 공개키 (디코딩 실패 시 빈 배열). */
    val peerRelayKey: ByteArray,
    /** LAN 리스너 포트. 0 이면 LAN 미지원. */
    val peerLanPort: Int = 0,
) {
    private val sendCounter = AtomicLong(0)
    /**
     * Starts at -1 so the first frame, counter 0, is accepted.
     */
    private var recvHighWater = -1L

    /** seal: [8B 카운터 | ChaCha20(AEAD) 암호문]. 카운터 헤더는 AEAD 연관 데이터로 묶인다. */
    fun seal(plaintext: ByteArray): ByteArray {
        val n = sendCounter.getAndIncrement()
        // Big-endian encoding, e.g. n = 258 gives 00 00 00 00 00 00 01 02.
        val header = ByteArray(8) { i -> (n ushr (8 * (7 - i))).toByte() }
        return header + sendAead.encrypt(plaintext, header)
    }

    /** open: 훼손/재전송/역행 프레임은 null. */
    fun open(sealed: ByteArray): ByteArray? {
        if (sealed.size < 8) return null
        val header = sealed.copyOfRange(0, 8)
        var n = 0L
        for (b in header) n = (n shl 8) or (b.toLong() and 0xff)
        // Counters must strictly increase. A frame that arrives after a higher one has been
        // accepted is dropped, even if it was never seen. This check runs before decryption.
        if (n <= recvHighWater) return null // 오래된/중복된 프레임
        val pt = runCatching {
            recvAead.decrypt(sealed.copyOfRange(8, sealed.size), header)
        }.getOrNull() ?: return null
        // Advanced only after authentication succeeds, so a forged header with a large counter
        // cannot block genuine frames.
        recvHighWater = n
        return pt
    }

    companion object {
        /** 1단계: 임시키 생성 + 신원 서명된 hello. 임시 개인키는 로컬에만 남는다. */
        fun createHello(me: Identity, links: List<String>, ephId: String = "", lanPort: Int = 0): Pair<Hello, ByteArray> {
            val (ephPriv, ephPub) = Identity.newEphemeralKeyPair()
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // The signature covers the ephemeral key and nonce. The peer checks it in accept
            // before agreeing keys.
            val sig = me.sign(ephPub + nonce) // 신원으로 서명 → 리플레이/바꿔치기 방지
            return Hello(
                eph = ephPub.b64(), idPub = me.publicKey.b64(), name = me.displayName.take(Limits.MAX_DISPLAY_NAME),
                nonce = nonce.b64(), sig = sig.b64(), links = links,
                ephId = ephId, ver = PROTOCOL_VERSION,
                relayKey = me.staticX25519Public.b64(),
                lanPort = lanPort,
            ) to ephPriv
        }

        /**
         * 2단계: 상대 hello 검증 + 키 합의. 서명 불일치면 null.
         * @param initiator true 면 i2r 키로 송신하고 r2i 키로 수신한다
         */
        fun accept(ourEphPrivate: ByteArray, theirHello: Hello, initiator: Boolean): Session? {
            val theirEph = runCatching { theirHello.eph.unb64() }.getOrNull() ?: return null
            val theirId = runCatching { theirHello.idPub.unb64() }.getOrNull() ?: return null
            val nonce = runCatching { theirHello.nonce.unb64() }.getOrNull() ?: return null
            val sig = runCatching { theirHello.sig.unb64() }.getOrNull() ?: return null
            // Lengths are checked before verification. Both keys are 32 bytes.
            if (theirEph.size != 32 || theirId.size != 32) return null
            if (!Identity.verify(theirId, theirEph + nonce, sig)) return null

            val shared = runCatching {
                Identity.agree(ourEphPrivate, theirEph)
            }.getOrNull() ?: return null
            // Distinct labels give each direction its own key. Both ends must pass opposite
            // initiator values, or neither can open the other's frames.
            val i2r = runCatching { ChaCha20Poly1305(hkdf(shared, "bbata-i2r")) }.getOrNull() ?: return null
            val r2i = runCatching { ChaCha20Poly1305(hkdf(shared, "bbata-r2i")) }.getOrNull() ?: return null

            return Session(
                sendAead = if (initiator) i2r else r2i,
                recvAead = if (initiator) r2i else i2r,
                peerIdentityKey = theirId,
                peerName = theirHello.name.take(Limits.MAX_DISPLAY_NAME),
                peerLinks = theirHello.links,
                peerEphId = theirHello.ephId,
                peerVersion = theirHello.ver,
                peerRelayKey = runCatching { theirHello.relayKey.unb64() }.getOrDefault(ByteArray(0)),
                peerLanPort = theirHello.lanPort,
            )
        }

        /** SHA-256(sharedSecret || label) — 방향별 키용. */
        private fun hkdf(sharedSecret: ByteArray, label: String): ByteArray {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(sharedSecret)
            md.update(label.toByteArray(Charsets.UTF_8))
            return md.digest() // 32바이트 = ChaCha20-Poly1305 키 크기
        }
    }
}

/**
 * Unpadded output. The standard decoder in unb64 accepts it.
 */
fun ByteArray.b64(): String = Base64.getEncoder().withoutPadding().encodeToString(this)

/**
 * Throws IllegalArgumentException on invalid input, which callers wrap in runCatching.
 */
fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
