/*
 * Unit tests of Wire framing. A Reassembler fed a stream in 7-byte pieces must return whole frames
 * in order and skip an unknown type. Both a declared length and an encoded payload over the cap
 * must be rejected.
 */
package link.bbata

import link.bbata.protocol.FrameType
import link.bbata.protocol.Wire
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WireTest {

    @Test
    fun framesSplitAnywhereComeBackWholeAndInOrder() {
        val big = ByteArray(20_000) { it.toByte() }
        // The hand-built bytes are a frame of type 0x00 declaring length 1 with one payload byte.
        // The PING after it still comes out, so skipping consumes exactly that frame.
        val stream = Wire.encode(FrameType.HELLO, "hi".toByteArray()) + Wire.encode(FrameType.FILE_CHUNK, big) +
            byteArrayOf(0x00, 0, 0, 0, 1, 9) + Wire.encode(FrameType.PING, ByteArray(0))
        val r = Wire.Reassembler()
        val got = stream.toList().chunked(7).flatMap { r.feed(it.toByteArray()) }
        // The frame of unknown type 0x00 is skipped.
        assertEquals(listOf(FrameType.HELLO, FrameType.FILE_CHUNK, FrameType.PING), got.map { it.first })
        assertArrayEquals(big, got[1].second)
        assertEquals(0, got[2].second.size)
    }

    @Test
    fun lengthOverTheCapIsRefused() {
        val r = Wire.Reassembler()
        // After the type byte, 0,1,0,1 read big-endian is a length of 65,537. Encoding a payload
        // of that size fails as well, so the cap lies below it.
        val bad = byteArrayOf(FrameType.PING.code, 0, 1, 0, 1)
        assertTrue(runCatching { r.feed(bad) }.isFailure)
        assertTrue(runCatching { Wire.encode(FrameType.PING, ByteArray(65537)) }.isFailure)
    }
}
