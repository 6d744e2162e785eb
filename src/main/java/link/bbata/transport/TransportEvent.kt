package link.bbata.transport

import link.bbata.protocol.SeenFrom

/**
 * Typed events emitted by a transport.
 *
 * [idKeyHex] identifies the peer the event belongs to.
 */
sealed interface TransportEvent {
    /** A peer became ready. */
    data class Ready(val peer: Peer) : TransportEvent
    /** Inbound message payload from a peer. */
    data class Message(val fromIdKeyHex: String, val plaintext: ByteArray) : TransportEvent
    /** Read receipt listing the ids of messages that were read. */
    data class ReadReceipt(val idKeyHex: String, val ids: List<String>) : TransportEvent
    /** A peer's presence changed. */
    data class PresenceChanged(val idKeyHex: String, val active: Boolean) : TransportEvent
    /** A peer edited one of its messages. */
    data class MessageEdited(
        val fromIdKeyHex: String,
        val id: String,
        val text: String,
        val at: Long,
    ) : TransportEvent
    /** A peer revoked one of its messages. */
    data class MessageRevoked(val fromIdKeyHex: String, val id: String) : TransportEvent
    /** Seen-from record reported for a peer. */
    data class SeenFromPeer(val idKeyHex: String, val seen: SeenFrom) : TransportEvent
    /** An envelope relayed from another link peer. */
    data class RelayEnvelope(val fromLinkPeer: String, val json: String) : TransportEvent
    /**
     * A peer started (typing = true) or stopped (typing = false) typing.
     */
    data class TypingChanged(val idKeyHex: String, val typing: Boolean) : TransportEvent

    /** A remote view of a file started. */
    data class ViewStarted(val idKeyHex: String, val fileId: String, val name: String, val kind: String) : TransportEvent
    /** Remote view position and playback sync. */
    data class ViewSynced(
        val idKeyHex: String,
        val scale: Float,
        val offsetX: Float,
        val offsetY: Float,
        val page: Int,
        val posMs: Long = 0L,
        val playing: Boolean = false,
    ) : TransportEvent
    /**
     * Carries no fileId, so it can be matched to an earlier ViewStarted only by peer.
     */
    data class ViewEnded(val idKeyHex: String) : TransportEvent

    /** Call signalling and media. */
    data class CallOffer(
        val idKeyHex: String,
        val codecs: List<String> = emptyList(),
        val video: List<String> = emptyList(),
    ) : TransportEvent
    /**
     * Replies to a CallOffer. The offer lists several codecs and video options, while the answer
     * holds a single codec and a single video value.
     */
    data class CallAnswer(
        val idKeyHex: String,
        val codec: String = "",
        val video: String = "",
    ) : TransportEvent
    /**
     * Data class equality and hashCode use the ByteArray reference, not its contents, so two
     * chunks with identical bytes compare unequal.
     */
    data class CallAudio(val idKeyHex: String, val chunk: ByteArray) : TransportEvent
    /**
     * Frame equality likewise compares array references, not bytes.
     */
    data class CallVideo(val idKeyHex: String, val frame: ByteArray) : TransportEvent
    /**
     * why is "hangup" unless the sender sets it, and reason may be null whatever why holds.
     */
    data class CallEnd(val idKeyHex: String, val why: String = "hangup", val reason: String? = null) : TransportEvent
    /** The link to [idKeyHex] dropped during a call. */
    data class CallDropped(val idKeyHex: String) : TransportEvent

    /** Progress for one in-flight file transfer (idKeyHex = the chat; byte counts for a progress bar). */
    data class FileProgress(
        val idKeyHex: String,
        val fileId: String,
        val name: String,
        val done: Long,
        val total: Long,
        val incoming: Boolean,
    ) : TransportEvent
    /** An inbound file finished and is stored at `path`. */
    data class FileReceived(val idKeyHex: String, val fileId: String, val name: String, val path: String) : TransportEvent
    /** A file transfer failed. */
    data class FileFailed(val idKeyHex: String, val fileId: String, val reason: String) : TransportEvent
    /** Our outgoing file transfer finished successfully. */
    data class FileSent(val idKeyHex: String, val fileId: String, val path: String) : TransportEvent
    /** A diagnostic log line. */
    data class Log(val text: String) : TransportEvent
}
