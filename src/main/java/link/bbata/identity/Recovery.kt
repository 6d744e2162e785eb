package link.bbata.identity

import java.security.MessageDigest

/**
 * 사용자 친화적 복구 구문.
 *
 * 시드(32B)는 **BIP39** 단어열로 인코딩된다.
 *
 * (예전의 Crockford base32 코드도 [decode]가 그대로 받아들인다.)
 */
object Recovery {

    /**
     * This is the Crockford base32 set of 32 symbols, without I, L, O or U.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Case is ignored, and confusable letters are read as the symbol they resemble.
     */
    private fun normalize(c: Char) = when (val u = c.uppercaseChar()) {
        'I', 'L' -> '1'
        'O' -> '0'
        'U' -> 'V'
        else -> u
    }

    /** 32B 시드 → BIP39 구문. */
    fun encode(seed: ByteArray): String = Bip39.encode(seed).joinToString(" ")

    /** (하위호환/테스트용) Crockford base32 코드. 시드+체크섬 1바이트, 4자씩 공백으로 구분. */
    internal fun encodeLegacyBase32(seed: ByteArray): String {
        require(seed.size == 32) { "시드는 32바이트여야 한다" }
        val body = seed + checksum(seed)
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in body) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        // 33 bytes are 264 bits, which make 52 full symbols plus 4 bits padded with zeros into a
        // 53rd.
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        // 53 symbols form 13 groups of four and a final single symbol.
        return sb.toString().chunked(4).joinToString(" ")
    }

    /**
     * 복구 구문(BIP39 단어열 또는 레거시 base32 코드) → 32B 시드.
     * 잘못된 단어/길이/체크섬이면 null.
     */
    fun decode(code: String): ByteArray? =
        Bip39.decode(code) ?: decodeLegacyBase32(code)

    /** 레거시 Crockford base32 코드 → 32B 시드. (하위호환/테스트용) */
    internal fun decodeLegacyBase32(code: String): ByteArray? {
        val clean = code
            .filter { !it.isWhitespace() && it != '-' }
            .map(::normalize)
        if (clean.isEmpty()) return null
        var buffer = 0
        var bits = 0
        val out = ArrayList<Byte>(33)
        for (c in clean) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            // Older bits shift out of the Int, but only the low `bits` bits are ever read.
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.add(((buffer shr (bits - 8)) and 0xff).toByte())
                bits -= 8
            }
        }
        // 53 symbols carry 265 bits, which give 33 bytes with one spare bit. Any other byte count
        // is rejected.
        if (out.size != 33) return null
        val seed = out.subList(0, 32).toByteArray()
        val given = out[32]
        // The checksum is the first SHA-256 byte, so a random error slips through about 1 time in
        // 256.
        return if (given == checksum(seed)) seed else null
    }

    private fun checksum(seed: ByteArray): Byte =
        MessageDigest.getInstance("SHA-256").digest(seed)[0]
}
