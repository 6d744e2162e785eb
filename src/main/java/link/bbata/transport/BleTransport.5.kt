package link.bbata.transport

import android.util.Log
import java.io.File
import java.net.Socket
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import link.bbata.Dbg
import link.bbata.identity.Identity
import link.bbata.protocol.CallAnswerBody
import link.bbata.protocol.CallEndBody
import link.bbata.protocol.FrameType
import link.bbata.protocol.Typing
import link.bbata.protocol.ViewStart
import link.bbata.protocol.ViewSync
import link.bbata.protocol.wireJson

class BleTransport {

    @Volatile
    internal var bulkSocket: Socket? = null

    @Volatile
    var callActive: Boolean = false

    /// 링크가 밀려 버린 영상 조각 누계.
    @Volatile
    var videoDropped: Int = 0
        private set

    private val scope: CoroutineScope
    internal val links: MutableMap<String, PeerLink>
    internal val bulk: WifiBulkLink
    internal val _bulkState: MutableStateFlow<String?>

    companion object {
        // Each call draws 4 fresh random bytes.
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    fun sendCallAnswer(peerIdKeyHex: String, codec: String, video: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        val bytes = wireJson.encodeToString(CallAnswerBody.serializer(), CallAnswerBody(codec, video))
            .toByteArray(Charsets.UTF_8)
        return link.sendFileFrame(FrameType.CALL_ANSWER, bytes)
    }

    fun sendCallVideo(peerIdKeyHex: String, jpeg: ByteArray): Boolean {
        val l = linkFor(peerIdKeyHex) ?: return false
        // Frames over 64 KiB (65536 B) are counted as dropped and never queued.
        if (jpeg.size > 65536) {
            videoDropped++
            Dbg.w("BBata/BLE", "영상 조각이 상한을 넘어 버림 ${jpeg.size}B")
            return false
        }
        // 큐가 밀려 있으면 쌓지 않고 버린다 (로그는 30개마다 한 번).
        val depth = l.outQueueDepth()
        // Video is dropped once more than 25 frames are queued; audio and view sync give up
        // earlier, at 25 or more.
        if (depth > 25) {
            videoDropped++
            if (videoDropped % 30 == 1) {
                Dbg.i("BBata/BLE", "영상 조각 버림 (큐 $depth, 누계 $videoDropped)")
            }
            return false
        }
        return l.sendFileFrame(FrameType.CALL_VIDEO, jpeg)
    }

    fun askWhereAmI(peerIdKeyHex: String): Boolean =
        linkFor(peerIdKeyHex)?.sendFileFrame(FrameType.WHERE_AM_I, ByteArray(0)) == true

    fun askWhereAmIAll() {
        // Keys are copied under the lock and the requests go out after it is released; distinct()
        // sends once per peer even when several links share one identity.
        val keys = synchronized(links) {
            links.values.mapNotNull { it.session?.let { s -> Identity.hex(s.peerIdentityKey) } }
        }
        // Keys of links that are no longer live are skipped inside askWhereAmI, because linkFor
        // only returns live links.
        keys.distinct().forEach { askWhereAmI(it) }
    }

    fun sendCallEnd(peerIdKeyHex: String, why: String = "hangup", reason: String? = null): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        val bytes = wireJson.encodeToString(CallEndBody.serializer(), CallEndBody(why, reason))
            .toByteArray(Charsets.UTF_8)
        return link.sendFileFrame(FrameType.CALL_END, bytes)
    }

    fun sendCallAudio(peerIdKeyHex: String, chunk: ByteArray): Boolean {
        val l = linkFor(peerIdKeyHex) ?: return false
        if (l.outQueueDepth() > 24) return false
        return l.sendFileFrame(FrameType.CALL_AUDIO, chunk)
    }

    fun sendViewStart(peerIdKeyHex: String, fileId: String, name: String, kind: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        val bytes = wireJson.encodeToString(ViewStart.serializer(), ViewStart(fileId, name, kind))
            .toByteArray(Charsets.UTF_8)
        return link.sendFileFrame(FrameType.VIEW_START, bytes)
    }

    fun sendViewSync(
        peerIdKeyHex: String,
        s: Float,
        ox: Float,
        oy: Float,
        page: Int,
        posMs: Long = 0L,
        playing: Boolean = false,
    ): Boolean {
        val l = linkFor(peerIdKeyHex) ?: return false
        if (l.outQueueDepth() > 24) return false
        val bytes = wireJson.encodeToString(ViewSync.serializer(), ViewSync(s, ox, oy, page, posMs, playing))
            .toByteArray(Charsets.UTF_8)
        return l.sendFileFrame(FrameType.VIEW_SYNC, bytes)
    }

    fun sendRelay(peerIdKeyHex: String, json: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.RELAY, json.toByteArray(Charsets.UTF_8))
    }

    fun connectedPeerKeys(): List<String> = synchronized(links) {
        links.values.mapNotNull { l ->
            if (l.isLive) l.session?.peerIdentityKey?.let { Identity.hex(it) } else null
        }.distinct()
    }

    /**
     * Unlike linkFor, this does not require a live link; a relay key of any length other than 32
     * bytes yields null.
     */
    fun relayKeyOf(peerIdKeyHex: String): ByteArray? = synchronized(links) {
        links.values
            .firstOrNull { it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex }
            ?.session?.peerRelayKey
            ?.takeIf { it.size == 32 }
    }

    fun sendViewEnd(peerIdKeyHex: String): Boolean =
        linkFor(peerIdKeyHex)?.sendFileFrame(FrameType.VIEW_END, ByteArray(0)) == true

    fun sendTyping(peerIdKeyHex: String, typing: Boolean) {
        val link = linkFor(peerIdKeyHex) ?: return
        val bytes = wireJson.encodeToString(Typing.serializer(), Typing(typing))
            .toByteArray(Charsets.UTF_8)
        // The send result is discarded; a lost typing frame is not reported.
        link.sendFileFrame(FrameType.TYPING, bytes)
    }

    /**
     * A link must both match the identity and be live; the first such link wins.
     */
    private fun linkFor(peerIdKeyHex: String): PeerLink? = synchronized(links) {
        links.values.firstOrNull {
            it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive
        }
    }

    fun linkCarriesVideo(peerIdKeyHex: String): Boolean =
        linkFor(peerIdKeyHex)?.hasSocket() == true

    fun closeBulkLink() {
        // Close errors are ignored so that the release and state reset below always run.
        runCatching { bulkSocket?.close() }
        bulkSocket = null
        bulk.release()
        _bulkState.value = null
    }

    fun sendFile(peerIdKeyHex: String, file: File, displayName: String, mime: String, fileId: String): Boolean {
        val link = synchronized(links) {
            links.values.firstOrNull {
                it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive
            }
        }
        if (link == null) {
            Log.w("BBata/BLE", "sendFile: 살아있는 링크 없음 peer=" + peerIdKeyHex.take(8))
            // No file id is known yet at these checks, so failures are reported with "-".
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "상대가 범위 밖"))
            return false
        }
        if (!file.exists()) {
            Log.w("BBata/BLE", "sendFile: 파일 없음 " + file.absolutePath)
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "파일 없음"))
            return false
        }
        if (!file.canRead()) {
            Log.w("BBata/BLE", "sendFile: 읽기 권한 없음 " + file.absolutePath)
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "파일을 읽을 수 없음"))
            return false
        }
        val size = file.length()
        if (!IncomingFile.isAcceptable(size)) {
            Log.w("BBata/BLE", "sendFile: 크기 부적합 $size")
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "크기 부적합 (${size}B)"))
            return false
        }
        // The checks above run on the caller's thread; after launch, true only means streaming was
        // started, not that the file arrived.
        scope.launch {
            streamFile(fileId, displayName, size, mime, peerIdKeyHex, link, file)
        }
        return true
    }

    fun send(peerIdKeyHex: String, plaintext: ByteArray): Boolean {
        val candidates = synchronized(links) {
            links.values
                .filter { it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive }
                .sortedByDescending { it.hasSocket() }
        }
        if (candidates.isEmpty()) {
            Log.w("BBata/BLE", "send: 살아있는 링크 없음 peer=" + peerIdKeyHex.take(8))
            return false
        }
        // 첫 번째로 봉인 송신에 성공한 링크에서 멈춘다.
        return candidates.any { it.sendSealed(plaintext) }
    }
}
