package link.bbata.identity

import android.content.Context
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.X25519
import java.io.File
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 로컬 신원.
 *  - Ed25519 서명 키쌍: 공개키 32B = 사용자 식별자, 서명/안전번호에 사용.
 *  - X25519 정적키: Ed25519 시드에서 파생한 **결정적** 값 → 복구 코드 하나로 신원+암호화
 *    정체성이 함께 복원된다(저장하는 별도 비밀 없음).
 * 비공개 시드는 앱 내부 저장소의 identity.bin에 둔다.
 */
class Identity private constructor(
    private val signingSeed: ByteArray,
    val publicKey: ByteArray,
    var displayName: String,
) {
    // 서명기는 한 번 만들어 서명 때마다 재사용한다.
    private val signer: Ed25519Sign by lazy { Ed25519Sign(signingSeed) }

    fun sign(data: ByteArray): ByteArray = signer.sign(data)

    val hexPublic: String by lazy { hex(publicKey) }

    /** 표시용 짧은 ID (공개키 16진 앞 16자리를 4자씩 끊음) */
    val shortIdForDisplay: String by lazy { hex(publicKey).take(16).chunked(4).joinToString(" ") }

    // 정적 X25519: 시드 + 도메인 분리 상수의 SHA-256을 클램핑.
    // 도메인 분리 상수를 붙여 서명키와 암호화키를 분리한다.
    val staticX25519Private: ByteArray by lazy {
        // The same seed always yields the same key, so the recovery code restores it too. The
        // suffix keeps this hash apart from other uses of the seed.
        val h = MessageDigest.getInstance("SHA-256")
            .digest(signingSeed + "bbata-relay-x25519".toByteArray())
        // X25519 clamping clears the low 3 bits and the top bit, then sets bit 254. This makes the
        // key a multiple of 8 with a fixed highest bit.
        h[0] = (h[0].toInt() and 248).toByte()
        h[31] = ((h[31].toInt() and 127) or 64).toByte()
        h
    }
    val staticX25519Public: ByteArray by lazy { X25519.publicFromPrivate(staticX25519Private) }

    /** 상대와 함께 보는 안전번호. 공개키를 정렬해 이어 붙이므로 양쪽에서 같은 값이 나온다. */
    fun safetyNumber(peerPublicKey: ByteArray): SafetyNumber {
        val a = publicKey
        val b = peerPublicKey
        // Ordering is by unsigned bytes, so both sides build the identical 64-byte input whichever
        // of them computes it.
        val ordered = if (compare(a, b) <= 0) a + b else b + a
        return SafetyNumber(MessageDigest.getInstance("SHA-256").digest(ordered))
    }

    /** 디스크에 기록할 직렬화 포맷: seed(32) + pub(32) + name(UTF-8) */
    fun serialize(): ByteArray = signingSeed + publicKey + displayName.toByteArray()

    /** 이 신원을 복원하는 BIP39 복구 구문. */
    fun recoveryCode(): String = Recovery.encode(signingSeed)

    fun rename(ctx: Context, name: String) {
        // A blank name falls back to the default, and the change is written to disk at once.
        displayName = name.ifBlank { DEFAULT_NAME }
        File(ctx.filesDir, FILE).writeBytes(serialize())
    }

    companion object {
        private const val FILE = "identity.bin"
        const val DEFAULT_NAME = "빠링 사용자"

        /** 최초 1회 생성, 이후 로드 */
        fun loadOrCreate(ctx: Context, defaultName: String = DEFAULT_NAME): Identity {
            val f = File(ctx.filesDir, FILE)
            if (f.exists()) {
                // A read failure becomes an empty array, which parseOrNull rejects, so it is
                // handled like a corrupt file.
                parseOrNull(runCatching { f.readBytes() }.getOrDefault(ByteArray(0)))
                    ?.let { return it }
                // 파일은 있는데 깨졌다(크기 부족/읽기 실패) → 폐기하고 새로 만든다.
                f.delete()
            }
            val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val pub = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey
            val id = Identity(seed, pub, defaultName)
            f.writeBytes(id.serialize())
            return id
        }

        /**
         * 복구 구문(또는 레거시 base32 코드)으로 신원을 복원한다.
         * 레거시 base32 코드도 그대로 받아들인다.
         */
        fun restore(ctx: Context, code: String, name: String): Identity? {
            val seed = Recovery.decode(code) ?: return null
            val id = fromSeed(seed, name)
            runCatching {
                File(ctx.filesDir, FILE).writeBytes(id.serialize())
            }.onFailure {
                // 디스크에 쓰지 못하면 복원 실패로 본다.
                return null
            }
            return id
        }

        /** 32B 시드에서 결정적으로 복원 */
        fun fromSeed(seed: ByteArray, name: String = DEFAULT_NAME): Identity {
            require(seed.size == 32) { "시드는 32바이트여야 한다" }
            val pub = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey
            // The public key is recomputed from the seed, so a restore needs only the 32 seed
            // bytes.
            return Identity(seed, pub, name.ifBlank { DEFAULT_NAME })
        }

        /**
         * Ed25519Verify throws on a bad signature or key, so any exception maps to false.
         */
        fun verify(publicKey: ByteArray, data: ByteArray, sig: ByteArray): Boolean = runCatching {
            Ed25519Verify(publicKey).verify(sig, data)
            true
        }.getOrDefault(false)

        /** 세션키 합의용 임시 X25519 키쌍(전방향 비밀성) */
        fun newEphemeralKeyPair(): Pair<ByteArray, ByteArray> {
            val priv = X25519.generatePrivateKey()
            return priv to X25519.publicFromPrivate(priv)
        }

        @Throws(InvalidKeyException::class)
        fun agree(ourPrivate: ByteArray, theirPublic: ByteArray): ByteArray =
            X25519.computeSharedSecret(ourPrivate, theirPublic)

        internal fun parseOrNull(raw: ByteArray): Identity? {
            // The data needs seed(32) and pub(32), and everything after them is the name. An empty
            // or blank name falls back to the default.
            if (raw.size < 64) return null
            val seed = raw.copyOfRange(0, 32)
            val pub = raw.copyOfRange(32, 64)
            val name = String(raw, 64, raw.size - 64).ifBlank { DEFAULT_NAME }
            return Identity(seed, pub, name)
        }

        private fun compare(a: ByteArray, b: ByteArray): Int {
            val n = minOf(a.size, b.size)
            for (i in 0 until n) {
                // Masking to 0..255 makes 0x80 rank above 0x7f instead of below it.
                val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
                if (d != 0) return d
            }
            // On an equal prefix, the shorter array sorts first.
            return a.size - b.size
        }

        // ── 16진 유틸 ──
        fun unhex(hex: String): ByteArray? {
            // Only exactly 64 hex characters, that is a 32-byte key, pass. Any parse failure below
            // becomes null.
            if (hex.length != 64 || !hex.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
            return runCatching {
                ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            }.getOrNull()
        }
        /**
         * Each byte becomes two lowercase digits, e.g. 0x0a gives "0a" and -1 gives "ff".
         */
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
