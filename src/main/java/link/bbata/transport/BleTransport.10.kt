package link.bbata.transport

import android.content.Context
import android.util.Log
import java.net.Socket
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.bbata.Dbg
import link.bbata.crypto.Session
import link.bbata.identity.Identity
import link.bbata.identity.Identity.Companion.hex
import link.bbata.protocol.CallAnswerBody
import link.bbata.protocol.CallEndBody
import link.bbata.protocol.CallOfferBody
import link.bbata.protocol.EditBody
import link.bbata.protocol.FileAck
import link.bbata.protocol.FileDone
import link.bbata.protocol.FileOffer
import link.bbata.protocol.FrameType
import link.bbata.protocol.Hello
import link.bbata.protocol.LinkOffer
import link.bbata.protocol.Presence
import link.bbata.protocol.Receipt
import link.bbata.protocol.RevokeBody
import link.bbata.protocol.SeenFrom
import link.bbata.protocol.Typing
import link.bbata.protocol.ViewStart
import link.bbata.protocol.ViewSync
import link.bbata.protocol.wireJson

/**
 * Decodes frames from BLE peers into TransportEvents. The incoming and resumeOffsets maps are
 * supplied by the caller, so their entries outlive any one link.
 */
class BleTransport(
    private val ctx: Context,
    private val identity: Identity,
    private val scope: CoroutineScope,
    // 받는 중인 파일: 파일 ID → IncomingFile
    private val incoming: MutableMap<String, IncomingFile>,
    // 상대가 FILE_ACK로 알려준 파일 ID → 받은 바이트 (이어보내기 오프셋)
    private val resumeOffsets: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap(),
    ) {

    // HELLO에 실어 보내는 이 링크의 임시 식별자
    @Volatile private var ephId: ByteArray = randomEph()

    companion object {
        // Each call uses a new SecureRandom to produce 4 bytes, which hex() turns into 8
        // characters.
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    // 한 BLE 상대와의 링크: 받은 프레임을 풀어 이벤트로 넘긴다
    inner class PeerLink(private val address: String) {
        private var ephPrivate: ByteArray? = null
        private var session: Session? = null
        private var sock: Socket? = null

        /**
         * Every type except HELLO, HELLO_ACK, LINK_READY, LINK_CLOSE, PING and PONG needs an open
         * session and a payload that opens. Otherwise the frame is ignored, mostly without
         * logging.
         */
        private fun handleFrame(type: FrameType, payload: ByteArray) {
            when (type) {
                FrameType.HELLO -> {
                    // A HELLO that cannot be parsed drops the whole link rather than just this
                    // frame.
                    val their = parseHello(payload); if (their == null) { dropLink(address); return }
                    // The ephemeral key pair and HELLO_ACK are created only the first time
                    // ephPrivate is null, so a repeated HELLO on this link neither regenerates the
                    // key nor sends a second ack.
                    if (ephPrivate == null) {
                        val (ack, priv) = Session.createHello(identity, LinkCapabilities.of(ctx).advertised(), hex(ephId))
                        ephPrivate = priv
                        enqueueFrame(FrameType.HELLO_ACK,
                            wireJson.encodeToString(Hello.serializer(), ack).toByteArray())
                    }
                    openSession(their, false)   // 응답 쪽으로 세션 엶
                }
                FrameType.HELLO_ACK -> {
                    val their = parseHello(payload); if (their == null) { dropLink(address); return }
                    openSession(their, true)    // 내가 시작한 쪽으로 세션 엶
                }
                FrameType.SEALED -> {
                    Log.i("BBata/BLE","SEALED 수신 addr=$address session=${session!=null}")
                    val s = session ?: return
                    val pt = s.open(payload)
                    if (pt == null) { emit(TransportEvent.Log("복호 실패 (재전송 또는 위조)")); return }
                    emit(TransportEvent.Message(hex(s.peerIdentityKey), pt))
                }
                FrameType.PRESENCE -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val pres = runCatching {
                        wireJson.decodeFromString(Presence.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    val peerHex = hex(s.peerIdentityKey)
                    // The per-address state is updated before the event goes out.
                    update(address) { it.copy(active = pres.active) }
                    emit(TransportEvent.PresenceChanged(peerHex, pres.active))
                }
                FrameType.FILE_OFFER -> {
                    Log.i("BBata/BLE","FILE_OFFER 수신 addr=$address")
                    val s = session ?: return
                    val pt = s.open(payload)
                    if (pt == null) { Log.w("BBata/BLE","FILE_OFFER 복호 실패"); return }
                    val o = runCatching {
                        wireJson.decodeFromString(FileOffer.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    val peerHex = hex(s.peerIdentityKey)
                    // The size check runs before getOrPut, so an oversized offer creates no
                    // IncomingFile and gets no FILE_ACK.
                    if (!IncomingFile.isAcceptable(o.size)) {
                        emit(TransportEvent.FileFailed(peerHex, o.id, "크기 초과")); return
                    }
                    // 기존 같은 파일 ID 조각이 있으면 이어받기, 아니면 새로 만든다.
                    val inc = incoming.getOrPut(o.id) { IncomingFile(o.id, o.name, o.size, o.mime, o.sha, xferDir) }
                    Log.i("BBata/BLE","파일 수신 ${o.name} ${o.size}B, 이미 받은 ${inc.received}B")
                    // 상대가 이어보낼 오프셋을 돌려준다(처음이면 0).
                    sendFileFrame(FrameType.FILE_ACK, wireJson.encodeToString(FileAck.serializer(), FileAck(o.id, inc.received)).toByteArray())
                    // On resume, received can already be nonzero, so progress starts from the
                    // stored offset and not from 0.
                    emit(TransportEvent.FileProgress(peerHex, o.id, o.name, inc.received, o.size, fromMe = true))
                }
                FrameType.FILE_CHUNK -> {
                    val se = session ?: return
                    val pt = se.open(payload)
                    if (pt == null) { Log.w("BBata/BLE","FILE_CHUNK 복호 실패"); return }
                    val dec = ChunkCodec.decode(pt)
                    if (dec == null) { Log.w("BBata/BLE","FILE_CHUNK 디코드 실패"); return }
                    val (fid, offset, data) = dec
                    val inc = incoming[fid]
                    // A chunk whose file id has no entry is dropped. No FILE_ACK or failure event
                    // is sent for it.
                    if (inc == null) { Log.w("BBata/BLE","모르는 파일 조각 fid=${fid.take(8)} (앱 재시작?)"); return }
                    val peerHex = hex(se.peerIdentityKey)
                    try {
                        inc.write(offset, data) // 파일에 쓴다
                    } catch (_: Throwable) {
                        // Removing the entry makes later chunks for this id hit the unknown-file
                        // branch. A new FILE_OFFER for the same id then starts from a fresh
                        // IncomingFile.
                        incoming.remove(fid)?.abort()
                        emit(TransportEvent.FileFailed(peerHex, fid, "저장 실패"))
                        return
                    }
                    emit(TransportEvent.FileProgress(peerHex, fid, inc.name, inc.received, inc.size, fromMe = true))
                }
                FrameType.FILE_DONE -> {
                    Log.i("BBata/BLE","FILE_DONE 수신")
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val done = runCatching {
                        wireJson.decodeFromString(FileDone.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    val peerHex = hex(s.peerIdentityKey)
                    // The entry is removed before finish(), so it is gone whether verification
                    // passes or fails. A duplicate FILE_DONE, or one for an unknown id, is
                    // ignored.
                    val inc = incoming.remove(done.id) ?: return
                    val out = inc.finish()
                    if (out == null) emit(TransportEvent.FileFailed(peerHex, done.id, "무결성 검증 실패"))
                    else emit(TransportEvent.FileReceived(peerHex, done.id, inc.name, out.absolutePath))
                }
                FrameType.FILE_ACK -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val a = runCatching {
                        wireJson.decodeFromString(FileAck.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    Log.i("BBata/BLE","FILE_ACK 수신 ${a.id.take(8)} received=${a.received}")
                    // 상대가 받은 만큼을 이어보내기 오프셋으로 저장
                    resumeOffsets[a.id] = a.received
                }
                FrameType.LINK_OFFER -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val o2 = runCatching { wireJson.decodeFromString(LinkOffer.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.Log("벌크 링크 초대 수신: ${o2.ssid}"))
                    // 상대가 연 벌크 링크에 붙는다
                    scope.launch { joinBulkLink(o2, this@PeerLink) }
                }
                // The payload is not read for these two types, so they are handled even when no
                // session exists.
                FrameType.LINK_READY -> { emit(TransportEvent.Log("상대가 벌크 링크에 붙었다")) }
                FrameType.LINK_CLOSE -> { closeBulkLink(); emit(TransportEvent.Log("벌크 링크 종료")) }
                FrameType.RECEIPT -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val r = runCatching { wireJson.decodeFromString(Receipt.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.ReadReceipt(hex(s.peerIdentityKey), r.ids))
                }
                FrameType.TYPING -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val t = runCatching { wireJson.decodeFromString(Typing.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.TypingChanged(hex(s.peerIdentityKey), t.typing))
                }
                FrameType.CALL_VIDEO -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    emit(TransportEvent.CallVideo(hex(s.peerIdentityKey), pt))
                }
                FrameType.WHERE_AM_I -> {
                    // 상대가 자기 주소를 묻는다: 여기서 본 소켓 주소를 돌려준다 (소켓이 없으면 BLE라고만 알린다)
                    val s = session ?: return
                    // The payload is opened only to check that it authenticates; its content is
                    // not used.
                    if (s.open(payload) == null) return
                    val so = sock
                    val answer = if (so == null) {
                        SeenFrom(via = "ble", ts = System.currentTimeMillis())
                    } else {
                        // If the socket has no remote address, ip is sent as an empty string.
                        SeenFrom(ip = so.inetAddress?.hostAddress ?: "", port = so.port, via = "lan", ts = System.currentTimeMillis())
                    }
                    sendFileFrame(FrameType.YOU_ARE, wireJson.encodeToString(SeenFrom.serializer(), answer).toByteArray())
                }
                FrameType.YOU_ARE -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val seen = runCatching { wireJson.decodeFromString(SeenFrom.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    Dbg.i("BBata/BLE","바깥에서 본 내 주소 ${seen.ip}:${seen.port} (${seen.via}, ${hex(s.peerIdentityKey).take(8)} 가 알려줌)")
                    emit(TransportEvent.SeenFromPeer(hex(s.peerIdentityKey), seen))
                }
                FrameType.MSG_EDIT -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val ed = runCatching { wireJson.decodeFromString(EditBody.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    // The limit counts UTF-8 bytes, not characters. For example, 1365 three-byte
                    // Hangul characters (4095 bytes) pass, but 1366 characters (4098 bytes) are
                    // dropped without any event.
                    if (ed.text.toByteArray().size > 4096) return  // 조작 본문 상한
                    emit(TransportEvent.MessageEdited(hex(s.peerIdentityKey), ed.id, ed.text, ed.ts))
                }
                FrameType.MSG_REVOKE -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val rv = runCatching { wireJson.decodeFromString(RevokeBody.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.MessageRevoked(hex(s.peerIdentityKey), rv.id))
                }
                // PING is answered with an empty PONG whether or not a session exists.
                FrameType.PING -> { enqueueFrame(FrameType.PONG, ByteArray(0)) } // 살아 있음 응답
                FrameType.PONG -> Unit                       // 받기만 한다
                FrameType.CALL_OFFER -> {
                    val se = session ?: return
                    val pt = se.open(payload) ?: return
                    val body = runCatching {
                        // An empty plaintext or a body that fails to decode falls back to the
                        // default body. A call offer is still emitted rather than dropped.
                        if (pt.isEmpty()) CallOfferBody() else wireJson.decodeFromString(CallOfferBody.serializer(), pt.decodeToString())
                    }.getOrDefault(CallOfferBody())
                    emit(TransportEvent.CallOffer(hex(se.peerIdentityKey), body.codecs, body.video))
                }
                FrameType.CALL_ANSWER -> {
                    val se = session ?: return
                    val pt = se.open(payload) ?: return
                    val body = runCatching {
                        if (pt.isEmpty()) CallAnswerBody() else wireJson.decodeFromString(CallAnswerBody.serializer(), pt.decodeToString())
                    }.getOrDefault(CallAnswerBody())
                    emit(TransportEvent.CallAnswer(hex(se.peerIdentityKey), body.codec, body.video))
                }
                FrameType.CALL_END -> {
                    val se = session ?: return
                    val pt = se.open(payload) ?: return
                    val body = runCatching {
                        // A CALL_END body that does not parse still ends the call, with why set to
                        // "hangup" and reason set to null.
                        wireJson.decodeFromString(CallEndBody.serializer(), pt.decodeToString())
                    }.getOrNull()
                    emit(TransportEvent.CallEnd(hex(se.peerIdentityKey), body?.why ?: "hangup", body?.reason))
                }
                FrameType.RELAY -> {
                    // 복호한 봉투를 그대로 넘긴다
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    // The decrypted bytes are passed on as a string without being parsed here.
                    emit(TransportEvent.RelayEnvelope(hex(s.peerIdentityKey), pt.decodeToString()))
                }
                FrameType.VIEW_START -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val vs = runCatching { wireJson.decodeFromString(ViewStart.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.ViewStarted(hex(s.peerIdentityKey), vs.fileId, vs.name, vs.kind))
                }
                FrameType.VIEW_SYNC -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val vs = runCatching { wireJson.decodeFromString(ViewSync.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.ViewSynced(hex(s.peerIdentityKey), vs.scale, vs.offsetX, vs.offsetY, vs.page, vs.posMs, vs.playing))
                }
                FrameType.VIEW_END -> {
                    val s = session ?: return
                    if (s.open(payload) == null) return
                    emit(TransportEvent.ViewEnded(hex(s.peerIdentityKey)))
                }
                FrameType.CALL_AUDIO -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    emit(TransportEvent.CallAudio(hex(s.peerIdentityKey), pt))
                }
            }
        }
    }
}
