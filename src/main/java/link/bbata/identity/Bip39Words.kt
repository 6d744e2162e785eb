package link.bbata.identity

/**
 * The BIP-39 English word list (2048 words, index = 11-bit value), read from the
 * `en-mnemonic-word-list.txt` resource that the org.web3j:crypto jar ships.
 */
object Bip39Words {
    val list: List<String> by lazy {
        val stream = requireNotNull(Bip39Words::class.java.getResourceAsStream("/en-mnemonic-word-list.txt")) {
            "BIP-39 낱말 목록이 없다"
        }
        stream.bufferedReader().useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.toList() }
            .also { check(it.size == 2048) { "BIP-39 낱말 수가 2048이 아님: ${it.size}" } }
    }
}
