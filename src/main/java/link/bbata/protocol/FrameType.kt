package link.bbata.protocol

/**
 * Wire frame types, each identified by a one-byte [code].
 */
enum class FrameType(val code: Byte) {
    /**
     * Codes are the bytes sent on the wire, so changing one breaks interoperability with existing
     * peers.
     */
    HELLO(0x01),
    HELLO_ACK(0x02),
    SEALED(0x03),
    PING(0x04),
    PONG(0x05),
    PRESENCE(0x06),

    // Chunked file transfer.
    FILE_OFFER(0x07),
    FILE_CHUNK(0x08),
    FILE_DONE(0x09),
    FILE_ACK(0x0A),

    // Link handoff.
    LINK_OFFER(0x0B),
    LINK_READY(0x0C),
    LINK_CLOSE(0x0D),

    // Delivery receipts.
    RECEIPT(0x0E),

    // Typing indicator.
    TYPING(0x0F),

    // Calls.
    CALL_OFFER(0x10),
    CALL_ANSWER(0x11),
    CALL_END(0x12),
    CALL_AUDIO(0x13),

    // Shared view.
    VIEW_START(0x14),
    VIEW_SYNC(0x15),
    VIEW_END(0x16),

    // Relayed send.
    RELAY(0x17),

    // Edit/unsend.
    MSG_EDIT(0x18),
    MSG_REVOKE(0x19),

    // Video call frames.
    CALL_VIDEO(0x1A),

    // Host discovery.
    WHERE_AM_I(0x1B),
    YOU_ARE(0x1C),
    ;

    companion object {
        /**
         * Returns null for unknown bytes such as 0x00; codes must stay unique, because the first
         * match wins.
         */
        fun from(b: Byte): FrameType? = entries.firstOrNull { it.code == b }
    }
}
