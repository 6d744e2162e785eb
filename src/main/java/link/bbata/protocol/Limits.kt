/*
 * Holds shared protocol size, length and rate caps as compile-time constants.
 */
package link.bbata.protocol

object Limits {
    const val MAX_FRAME_BYTES = 65_536
    const val MAX_TEXT_BYTES = 4_096
    const val MAX_DISPLAY_NAME = 40
    /**
     * The 64L literal makes this 64 MiB cap a Long.
     */
    const val MAX_FILE_BYTES = 64L * 1024 * 1024
    const val FILE_CHUNK_BYTES = 8_192
    const val MAX_FRAMES_PER_SEC = 50
}
