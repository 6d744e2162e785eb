/*
 * Packs a file id, a byte offset and a chunk of data into one payload and unpacks it, so each
 * chunk can be written at its own offset when it arrives.
 */
package link.bbata.transport

/**
 * 파일 프레임 페이로드: [idLen:1][id UTF-8][offset:8 BE][data].
 */
object ChunkCodec {
    fun encode(id: String, offset: Long, data: ByteArray): ByteArray {
        val idb = id.toByteArray(Charsets.UTF_8)
        require(idb.size <= 255) { "파일 id 가 너무 길다" }
        val out = ByteArray(1 + idb.size + 8 + data.size)
        out[0] = idb.size.toByte()
        System.arraycopy(idb, 0, out, 1, idb.size)
        var p = 1 + idb.size
        // The offset is written big-endian, so offset 258 becomes the bytes 00 00 00 00 00 00 01
        // 02.
        for (i in 7 downTo 0) out[p++] = ((offset ushr (i * 8)) and 0xFF).toByte()
        System.arraycopy(data, 0, out, p, data.size)
        return out
    }

    /** @return (id, offset, data) 또는 잘못되면 null */
    fun decode(raw: ByteArray): Triple<String, Long, ByteArray>? {
        if (raw.size < 9) return null
        val idLen = raw[0].toInt() and 0xFF
        if (raw.size < 1 + idLen + 8) return null
        val id = String(raw, 1, idLen, Charsets.UTF_8)
        var off = 0L
        for (i in 0 until 8) off = (off shl 8) or (raw[1 + idLen + i].toLong() and 0xFF)
        // Offsets with the top bit set read as negative after the shift loop, so they are
        // rejected.
        if (off < 0) return null
        val data = raw.copyOfRange(1 + idLen + 8, raw.size)
        return Triple(id, off, data)
    }
}
