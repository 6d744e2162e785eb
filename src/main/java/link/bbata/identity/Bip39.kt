/*
 * Converts a 32-byte seed to 24 words and back. encode joins the seed's 256 bits with the first
 * SHA-256 byte of the seed, then reads each 11-bit slice as an index into Bip39Words.list. decode
 * reverses this and returns null if the recomputed checksum byte differs. explain uses tokens and
 * decode to say why a lowercase-Latin phrase fails.
 */
package link.bbata.identity

import java.security.MessageDigest

/**
 * BIP-39 방식의 24 낱말 인코딩.
 * 24 단어 × 11 비트 = 264 = 256 비트 시드 + 8 비트 (SHA-256 의 첫 바이트)
 * = 32 바이트 256 비트 시드.
 */
object Bip39 {

    const val WORD_COUNT = 24

    fun encode(seed: ByteArray): List<String> {
        require(seed.size == 32) { "시드는 32바이트여야 한다" }
        val acc = StringBuilder(264)
        for (b in seed) acc.append(bitsOf(b))
        // The checksum byte fills bits 256 to 263, so the 264 bits split into exactly 24 indices
        // from 0 to 2047.
        val checksum = sha256(seed)[0]
        acc.append(bitsOf(checksum))
        return (0 until WORD_COUNT).map { i ->
            val index = acc.substring(i * 11, i * 11 + 11).toInt(2)
            Bip39Words.list[index]
        }
    }

    fun decode(phrase: String): ByteArray? {
        val tokens = tokens(phrase)
        if (tokens.size != WORD_COUNT) return null
        val bits = StringBuilder(264)
        for (w in tokens) {
            val idx = indexOf(w) ?: return null
            // Padding keeps every word at 11 bits so the byte boundaries line up, e.g. index 3
            // becomes "00000000011".
            bits.append(idx.toString(2).padStart(11, '0'))
        }
        val seed = ByteArray(32)
        for (i in 0 until 32) {
            seed[i] = bits.substring(i * 8, i * 8 + 8).toInt(2).toByte()
        }
        val given = bits.substring(256, 264).toInt(2)
        // Masking turns a negative byte such as -1 into 255 to match the unsigned parse of given.
        val computed = sha256(seed)[0].toInt() and 0xFF
        if (given != computed) return null
        return seed
    }

    /**
     * 낱말 열로 보이는데 풀리지 않을 때 그 까닭을 알려 준다.
     * 풀리거나 낱말 열로 보이지 않으면 null.
     */
    fun explain(phrase: String): String? {
        val tokens = tokens(phrase)
        if (tokens.size < 2) return null
        val looksLatin = tokens.all { w -> w.all { it in 'a'..'z' } }
        if (!looksLatin) return null
        // Counts and unknown words are reported only for phrases that fail decode.
        if (decode(phrase) != null) return null
        if (tokens.size != WORD_COUNT) {
            return "낱말 ${WORD_COUNT}개가 필요한데 ${tokens.size}개를 읽었습니다."
        }
        val unknown = tokens.filter { indexOf(it) == null }
        if (unknown.isNotEmpty()) {
            return "목록에 없는 낱말입니다: ${unknown.joinToString(", ")} — 그 자리를 다시 봐 주세요."
        }
        // Every word resolved, so only the checksum check in decode failed.
        return "낱말 ${WORD_COUNT}개는 모두 목록에 있습니다. 순서가 바뀌었거나 한 낱말이 다른 낱말로 잘못 적힌 것입니다. 번호대로인지 확인해 주세요."
    }

    // 정확히 맞지 않으면 첫 네 글자가 같은 첫 낱말로 찾는다.
    private fun indexOf(word: String): Int? {
        val direct = Bip39Words.list.indexOf(word)
        if (direct >= 0) return direct
        if (word.length < 4) return null
        val prefix = word.take(4)
        // The first list word with that prefix wins.
        val found = Bip39Words.list.indexOfFirst { it.startsWith(prefix) }
        return if (found >= 0) found else null
    }

    // 구분 문자로 자르고, 빈 조각과 숫자만 있는 조각(번호)은 버린다.
    private fun tokens(words: String): List<String> =
        words.trim().lowercase()
            .split(Regex("[\\s,./_()\\[\\]:;|-]+"))
            .filter { it.isNotBlank() && !it.all { c -> c.isDigit() } }

    private fun bitsOf(b: Byte): String {
        // The mask makes -128 read as 128, "10000000".
        val v = b.toInt() and 0xFF
        return v.toString(2).padStart(8, '0')
    }

    private fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)
}
