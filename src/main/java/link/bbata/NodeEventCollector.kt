/*
 * Turns each transport event into changes on the shared Node: stored messages and contacts,
 * notifications, call state, co-view state, typing and seen-from flows. A single emit dispatches
 * on the event type and mostly returns early to drop events that fail parsing or do not match the
 * current peer or state. Call handling is a state machine over node._call: an offer moves Idle to
 * Incoming, an answer moves Outgoing to Active, and an end or dropped link records the call and
 * tears it down or marks it Unreachable. Relay envelopes are either opened and stored, when
 * addressed to this identity, or forwarded with a lower TTL.
 */
package link.bbata

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString
import link.bbata.Node.CallState
import link.bbata.Node.CoView
import link.bbata.crypto.SealedBox
import link.bbata.crypto.unb64
import link.bbata.data.StoredMessage
import link.bbata.identity.Identity
import link.bbata.protocol.Content
import link.bbata.protocol.Envelope
import link.bbata.protocol.wireJson
import link.bbata.transport.TransportEvent as TE

/** 수신 프레임 처리 — 연결 이벤트를 상태와 알림으로 번역한다. */
internal class NodeEventCollector(private val node: Node, private val scope: CoroutineScope) :
    FlowCollector<TE> {

    /**
     * Called once per collected event; any branch that returns early leaves the node unchanged for
     * that event, apart from steps already taken before the return.
     */
    override suspend fun emit(event: TE) {
        when (event) {
            is TE.Ready -> {
                // A Ready peer with no identity key is ignored entirely. The relay key becomes an
                // empty string when the transport knows none.
                val key = event.peer.idKeyHex ?: return
                // 연결된 상대를 연락처에 반영하고 보류된 메시지를 보낸다
                val rk = node.transport.relayKeyOf(key)?.let { Identity.hex(it) }.orEmpty()
                node.store.seeContact(key, event.peer.name, rk)
                // The contact is recorded before pending messages for that key are flushed.
                node.flushPending(key)
            }

            is TE.Message -> {
                // Bad JSON or undecodable text yields null and the message is dropped. Text longer
                // than 4096 characters is also dropped, so 4097 characters never reaches the
                // store.
                val content = runCatching {
                    wireJson.decodeFromString(Content.serializer(),
                        event.plaintext.toString(Charsets.UTF_8))
                }.getOrNull() ?: return
                // 지나치게 긴 메시지는 버린다
                if (content.text.length > 4096) return

                // When the sender's chat is open, the message is stored as already read and a
                // receipt goes back to the sender.
                val viewing = node.notifier.openChatKey == event.fromIdKeyHex
                // A blank content id is replaced by a random UUID, so the stored row always has an
                // id.
                node.store.add(StoredMessage(
                    id = content.id.ifBlank { UUID.randomUUID().toString() },
                    peer = event.fromIdKeyHex,
                    mine = false,
                    text = content.text,
                    ts = System.currentTimeMillis(),
                    read = viewing,
                    replyTo = content.replyTo,
                ))
                // 그 상대의 대화 화면이 열려 있을 때만 읽음 확인을 보낸다
                if (viewing) node.transport.sendReceipt(event.fromIdKeyHex, listOf(content.id))
                // The notification shows the contact name, or a fixed fallback for senders not in
                // the contacts.
                val who = node.store.contact(event.fromIdKeyHex)?.name ?: "알 수 없음"
                node.notifier.notifyMessage(event.fromIdKeyHex, who, content.text)
            }

            is TE.ReadReceipt -> node.store.markReadByPeer(event.ids)
            is TE.TypingChanged -> node._typing.value =
                if (event.typing) node._typing.value + event.idKeyHex
                else node._typing.value - event.idKeyHex

            is TE.MessageEdited -> {
                // An unknown id is ignored, and so is an edit from another peer or an edit aimed
                // at one of this node's own messages.
                val m = node.store.byId(event.id) ?: return
                // 상대가 보낸 메시지일 때만 고친다
                if (m.peer == event.fromIdKeyHex && !m.mine)
                    node.store.applyEdit(event.id, event.text, event.at)
            }

            is TE.MessageRevoked -> {
                val m = node.store.byId(event.id) ?: return
                // The same ownership check as for edits applies before revoking.
                if (m.peer == event.fromIdKeyHex && !m.mine) node.store.revoke(event.id)
            }

            is TE.CallOffer -> {
                Dbg.i("BBata/Call", "통화 요청 수신 ${event.idKeyHex.take(8)} 현재상태=${node._call.value}")
                // 이미 통화 중이면 거절한다
                if (node._call.value !is CallState.Idle) {
                    // Any state other than Idle, such as Outgoing, Active or Unreachable, answers
                    // a new offer with "reject" and changes nothing locally.
                    node.transport.sendCallEnd(event.idKeyHex, "reject")
                    return
                }
                // 내 코덱 목록에서 상대도 가진 첫 코덱을 고른다
                node.negotiatedCodec = Node.MY_CODECS.firstOrNull { it in event.codecs } ?: ""
                // The codec chosen above follows MY_CODECS order, not the offer's: with MY_CODECS
                // [a, b] and an offer of [b, a], a is chosen. With no overlap it becomes empty.
                node.negotiatedVideo = Node.pickVideo(event.video,
                    node.transport.linkCarriesVideo(event.idKeyHex))
                // callMine false marks the call as received. recordCall later uses it when an
                // Active call ends.
                node.incomingCodecs = event.codecs; node.callMine = false
                node._call.value = CallState.Incoming(event.idKeyHex)
                // The call state is set to Incoming before the transport is told a call is active
                // and before the notification and ringing start.
                node.transport.setCallActive(true)
                val who = node.store.contact(event.idKeyHex)?.name ?: "알 수 없음"
                node.notifier.notifyIncomingCall(event.idKeyHex, who)
                // 벨을 울리고 응답 제한 시간을 건다
                node.ringer.startIncoming()
                node.armRingTimeout(event.idKeyHex, false)
            }

            is TE.CallAnswer -> {
                // An answer counts only while this node is calling the same peer. Late or stray
                // answers are dropped.
                val out = node._call.value as? CallState.Outgoing ?: return
                if (out.peer != event.idKeyHex) return
                // 상대가 고른 코덱이 내 목록에 있을 때만 쓴다
                node.negotiatedCodec = if (event.codec in Node.MY_CODECS) event.codec else ""
                // The answer carries a single video value, so it is wrapped in a list for
                // pickVideo.
                node.negotiatedVideo = Node.pickVideo(listOf(event.video),
                    node.transport.linkCarriesVideo(event.idKeyHex))
                // The ring timeout is cancelled before audio starts so that it cannot end a call
                // that has been answered.
                node.ringTimeoutJob?.cancel()
                node.ringer.stop()
                // The call becomes Active only if audio starts, with callStartedAt as its start
                // time. Otherwise endCall runs.
                if (node.beginAudio(out.peer)) {
                    node.callStartedAt = System.currentTimeMillis()
                    node._call.value = CallState.Active(out.peer, node.callStartedAt)
                } else node.endCall()
            }

            // 현재 통화 상대의 끊김만 처리하고, 끝난 통화를 기록한다
            is TE.CallEnd -> if (node.callPeer == event.idKeyHex) {
                // Duration uses integer seconds: since 10000 and now 75500 give 65. For an
                // Outgoing call, why "reject" maps to rejected, "failed" to failed, and anything
                // else to missed.
                when (val s = node._call.value) {
                    is CallState.Active ->
                        node.recordCall(event.idKeyHex, node.callMine, "answered", ((System.currentTimeMillis() - s.since) / 1000).toInt())
                    is CallState.Outgoing ->
                        node.recordCall(event.idKeyHex, true,
                            when (event.why) { "reject" -> "rejected"; "failed" -> "failed"; else -> "missed" }, reason = event.reason)
                    is CallState.Incoming ->
                        node.recordCall(event.idKeyHex, false, "missed")
                    else -> {}
                }
                // Teardown runs after recording for every state, including states that record
                // nothing.
                node.teardownCall()
            }

            // 빈 IP는 이미 아는 값을 덮어쓰지 않는다
            is TE.SeenFromPeer -> if (event.seen.ip.isNotBlank() || node._seenFrom.value == null)
                // A blank IP is stored only when nothing is known yet, so it never replaces an
                // earlier value.
                node._seenFrom.value = event.seen

            // 진행 중인 통화 상대의 프레임만 받는다. 빈 프레임은 영상 없음으로 둔다
            is TE.CallVideo -> {
                val a = node._call.value as? CallState.Active ?: return
                // An empty frame sets the remote frame to null, which means no video.
                if (a.peer == event.idKeyHex) node._remoteFrame.value =
                    event.frame.takeIf { it.isNotEmpty() }
            }

            is TE.CallAudio -> if (node.callPeer == event.idKeyHex) node.audio?.feed(event.chunk)

            // 내게 온 봉투는 열어서 저장하고, 아니면 TTL을 줄여 다른 링크로 넘긴다
            is TE.RelayEnvelope -> {
                // The id is added to seenEnvelopes before any other check, so a repeated id is
                // dropped even if the first copy failed later checks.
                val env = runCatching { wireJson.decodeFromString<Envelope>(event.json) }.getOrNull()
                    ?: return
                // 이미 처리한 봉투는 무시한다
                if (!node.seenEnvelopes.add(env.id)) return
                if (env.to == node.identity.hexPublic) {
                    // The sealed box does not say who sealed it, so only from's signature proves
                    // the sender.
                    val sig = runCatching { env.sig.unb64() }.getOrNull() ?: return
                    // An unparsable sender key, a bad signature or a bad base64 signature drops
                    // the envelope before any decryption.
                    if (!Identity.verify(Identity.unhex(env.from) ?: return, env.signed(), sig)) return
                    val blob = runCatching { env.payload.unb64() }.getOrNull() ?: return
                    // The sealed box is opened with this identity's static X25519 pair. A null
                    // result drops the envelope.
                    val plain = SealedBox.open(
                        node.identity.staticX25519Private,
                        node.identity.staticX25519Public, blob) ?: return
                    val payload = runCatching {
                        wireJson.decodeFromString(Content.serializer(), plain.toString(Charsets.UTF_8))
                    }.getOrNull() ?: return
                    // Unlike the direct Message branch, this branch sends no read receipt, even
                    // when the chat is open.
                    val viewing = node.notifier.openChatKey == env.from
                    node.store.add(StoredMessage(
                        id = payload.id.ifBlank { UUID.randomUUID().toString() },
                        peer = env.from, mine = false, text = payload.text,
                        ts = System.currentTimeMillis(), read = viewing,
                        replyTo = payload.replyTo))
                    val who = node.store.contact(env.from)?.name ?: "알 수 없음"
                    // hops counts the forwards, so hops 2 is reported as 3.
                    node.pushLog("$who 님의 메시지가 ${env.hops + 1}명을 거쳐 도착했습니다")
                    node.notifier.notifyMessage(env.from, who, payload.text)
                } else if (env.ttl > 1) {
                    // Only envelopes with TTL above 1 are forwarded. ttl 3 and hops 0 go out as
                    // ttl 2 and hops 1. The arriving link is passed to fanOut.
                    node.fanOut(env.copy(ttl = env.ttl - 1, hops = env.hops + 1),
                        event.fromLinkPeer)
                }
            }

            // 같이 볼 파일을 받은 경로나 보낸 원본 경로에서 찾는다
            is TE.ViewStarted -> {
                // The file is looked up first as a file message and then as any message with that
                // id. A received filePath is preferred over a sourcePath.
                val path = (node.store.findFileMessage(event.fileId) ?: node.store.messages.value
                    .firstOrNull { it.id == event.fileId })
                    ?.let { it.filePath ?: it.sourcePath }
                // With no local copy, this node logs and tells the peer the viewing has ended.
                if (path == null) {
                    pushLogAndEnd(event.idKeyHex)
                    return
                }
                // presenting false marks this side as the follower of the peer's sync events.
                node._coView.value = CoView(event.idKeyHex, path, event.name, event.kind, false)
                val who = node.store.contact(event.idKeyHex)?.name ?: "상대"
                node.pushLog("$who 님이 같이 보기를 시작했습니다")
            }

            is TE.ViewSynced -> {
                // Sync is ignored with no co-view open, when it comes from another peer, or while
                // this side presents.
                val cv = node._coView.value ?: return
                // 내가 진행하는 중이면 상대의 동기화를 따르지 않는다
                if (cv.peer != event.idKeyHex || cv.presenting) return
                // 받은 값은 허용 범위 안으로 다듬어 쓴다
                val s = sane(event.scale, 1f, 1f, 6f)
                val dx = sane(event.offsetX, 0f, -20000f, 20000f)
                val dy = sane(event.offsetY, 0f, -20000f, 20000f)
                // Page and position are clamped to zero or more. scale and the offsets go through
                // sane with the defaults and bounds given above.
                node._coView.value = cv.copy(
                    scale = s, offsetX = dx, offsetY = dy,
                    page = event.page.coerceAtLeast(0),
                    posMs = event.posMs.coerceAtLeast(0L),
                    playing = event.playing)
            }

            is TE.ViewEnded -> node._coView.value?.let { if (it.peer == event.idKeyHex) node._coView.value = null }

            is TE.PresenceChanged ->
                node.pushLog(if (event.active) "상대 온라인" else "상대 화면 꺼짐")

            // Only a lost link to the call's own peer ends the call.
            is TE.CallDropped -> if (node.callPeer == event.idKeyHex) {
                // A dropped link during an outgoing call records "unreachable" and shows
                // Unreachable without teardownCall. In any other state, only an Active call
                // records a duration before teardown.
                val out = node._call.value as? CallState.Outgoing
                if (out != null) {
                    node.ringTimeoutJob?.cancel(); node.ringTimeoutJob = null
                    node.ringer.stop()
                    node.recordCall(out.peer, true, "unreachable")
                    node._call.value = CallState.Unreachable(out.peer)
                } else node.callPeer?.let { who ->
                    val cur = node._call.value
                    if (cur is CallState.Active) node.recordCall(who, node.callMine, "answered",
                        ((System.currentTimeMillis() - cur.since) / 1000).toInt())
                    node.pushLog("연결이 끊겨 통화를 종료했습니다")
                    node.teardownCall()
                }
            }
            is TE.Log -> node.pushLog(event.text)

            is TE.FileProgress -> {
                val peer = event.idKeyHex
                // done 512 of total 2048 gives 0.25. A total of zero gives 0.
                val frac = if (event.total > 0) event.done.toFloat() / event.total.toFloat() else 0f
                // The first progress event creates the file row under fileId. An outgoing file, or
                // an incoming one whose chat is open, is stored as read. Later events only update
                // progress.
                if (node.store.findFileMessage(event.fileId) == null) {
                    node.store.add(StoredMessage(
                        id = event.fileId, peer = peer, mine = !event.incoming,
                        text = event.name, ts = System.currentTimeMillis(),
                        kind = "file", fileName = event.name, fileSize = event.total,
                        progress = frac, read = !event.incoming || node.notifier.openChatKey == peer))
                } else node.store.updateFile(event.fileId, progress = frac) // 이미 있는 행 — 진행률만 갱신
            }

            is TE.FileSent -> node.store.updateFile(event.fileId, progress = 1f)

            is TE.FileReceived -> {
                // Completion sets progress to 1 and records the saved path before notifying.
                node.store.updateFile(event.fileId, progress = 1f, path = event.path)
                val who = node.store.contact(event.idKeyHex)?.name ?: "알 수 없음"
                node.notifier.notifyMessage(event.idKeyHex, who, "파일: ${event.name}")
            }

            is TE.FileFailed -> {
                // fileId가 "-"이면 갱신할 메시지가 없다
                // A send cut by a dropped link stays queued: flushPending offers it again once the peer
                // is back, and the receiver resumes from the offset its IncomingFile kept.
                val cut = event.reason == "링크 끊김" && node.store.findFileMessage(event.fileId)?.mine == true
                // An own file cut by a lost link keeps its row untouched. A fileId of "-" has no
                // row to update.
                if (event.fileId != "-" && !cut) node.store.updateFile(event.fileId, progress = 0f, error = event.reason)
                node.pushLog("파일 전송 실패: ${event.reason}")
                Log.w("BBata", "파일 전송 실패: ${event.reason}")
            }
        }
    }

    /**
     * Used when a co-view file cannot be found. It logs locally and sends a view end to the peer.
     */
    private fun pushLogAndEnd(idKeyHex: String) {
        node.pushLog("같이 보기: 그 파일이 아직 없습니다")
        node.transport.sendViewEnd(idKeyHex)
    }
}
