package link.bbata.identity

/**
 * The number two people compare aloud to verify each other: a digest of both public keys
 * (see [Identity.safetyNumber]), shown as [GROUPS] groups of five digits.
 */
class SafetyNumber(val bytes: ByteArray) {
    /** Each 4-byte slice, read unsigned, becomes a 5-digit group, so both sides show the same digits. */
    val groups: List<String> = (0 until GROUPS).map { i ->
        var v = 0L
        for (j in 0 until 4) v = (v shl 8) or (bytes[i * 4 + j].toLong() and 0xFF)
        (v % 100_000).toString().padStart(5, '0')
    }

    /** Display form: the groups separated by spaces. */
    override fun toString(): String = groups.joinToString(" ")

    companion object {
        const val GROUPS = 8
    }
}
