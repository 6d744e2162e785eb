package link.bbata.crypto

import com.google.crypto.tink.subtle.ChaCha20Poly1305
import com.google.crypto.tink.subtle.X25519
import java.security.MessageDigest

/**
 * 익명 봉인 상자.
 *
 * 송신자의 신원을 숨긴 채 수신자만 내용을 열 수 있게 한다.
 * 임시(ephemeral) X25519 키쌍으로 ECDH → shared secret 을 SHA-256 에
 * 태워 ChaCha20-Poly1305 키로 쓴다. 와이어: [ephPub(32)][ct…].
 */
object SealedBox {

    fun seal(recipientPublic: ByteArray, plaintext: ByteArray): ByteArray? = runCatching {
        require(recipientPublic.size == 32) { "수신자 키는 32바이트여야 한다" }
        val ephPriv = X25519.generatePrivateKey()
        val ephPub = X25519.publicFromPrivate(ephPriv)
        val shared = X25519.computeSharedSecret(ephPriv, recipientPublic)
        // Both public keys go into the key, tying it to this ephemeral key and this recipient.
        val aead = ChaCha20Poly1305(kdf(shared, ephPub, recipientPublic))
        // The ephemeral public key is also the associated data, so replacing the prefix makes
        // decryption fail.
        ephPub + aead.encrypt(plaintext, ephPub)
    }.getOrNull()

    /** null = 열 수 없음 (너무 짧은 입력·잘못된 키·위변조 입력도 예외 대신 null) */
    fun open(myPrivate: ByteArray, myPublic: ByteArray, sealed: ByteArray): ByteArray? {
        // 32 bytes of ephemeral key plus Tink's 12-byte nonce and 16-byte tag. Even an empty
        // plaintext seals to 60 bytes.
        if (sealed.size < 32 + 28) return null
        return runCatching {
            val ephPub = sealed.copyOfRange(0, 32)
            val body = sealed.copyOfRange(32, sealed.size)
            val shared = X25519.computeSharedSecret(myPrivate, ephPub)
            val aead = ChaCha20Poly1305(kdf(shared, ephPub, myPublic))
            aead.decrypt(body, ephPub)
        }.getOrNull()
    }

    private fun kdf(shared: ByteArray, ephPub: ByteArray, recipientPub: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(shared); md.update(ephPub); md.update(recipientPub)
        md.update("bbata-relay".toByteArray(Charsets.UTF_8))
        return md.digest() // 32바이트 = ChaCha20-Poly1305 키 크기
    }
}
