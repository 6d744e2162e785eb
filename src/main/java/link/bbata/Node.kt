package link.bbata

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.encodeToString
import link.bbata.crypto.SealedBox
import link.bbata.crypto.b64
import link.bbata.data.PendingAction
import link.bbata.data.Store
import link.bbata.data.StoredMessage
import link.bbata.data.pendingAction
import link.bbata.identity.Identity
import link.bbata.media.AudioCall
import link.bbata.media.Ringer
import link.bbata.protocol.Content
import link.bbata.protocol.Envelope
import link.bbata.protocol.SeenFrom
import link.bbata.protocol.wireJson
import link.bbata.transport.BleTransport
import link.bbata.transport.BulkLink
import link.bbata.transport.LinkCapabilities
import link.bbata.transport.Peer
import link.bbata.transport.PeerState
import link.bbata.transport.PowerProfile
import link.bbata.transport.TransportEvent

/**
 * 같이 보기가 이 peer 와 끝나야 하는가. 친구 목록에 이 peer 가 닿아 있는 채로 있지 않으면
 * (없거나 닿지 않으면) 끝난다.
 */
internal fun coViewShouldEnd(peer: String, friends: List<Friend>): Boolean =
    friends.none { it.idKeyHex == peer && it.reachable }

/**
 * 비정상 값 정리: NaN/무한대면 [fallback], 아니면 [min]..[max] 범위로 클램프한다.
 */
internal fun sane(v: Float, fallback: Float, min: Float, max: Float): Float =
    if (v.isNaN() || v.isInfinite()) fallback else v.coerceIn(min, max)

/**
 * 이 기기 안의 BBata 한 조각. 저장소·신원·연락망·전송을 한데 엮고, 상태(Flow)로 노출한다.
 */
class Node(private val ctx: Context) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the event, flush and relay
     * loops.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // 진단 로그를 가장 먼저 연다 — 아래 초기화들이 이미 로그를 남길 수 있다.
        Dbg.init(ctx)
    }

    val identity = Identity.loadOrCreate(ctx)
    val store = Store(ctx)
    private val prefs = Prefs(ctx)
    private val started = AtomicBoolean(false)

    /**
     * identity is declared above, so it is initialized before the transport that takes it.
     */
    val transport = BleTransport(ctx, identity, scope)

    private val presenceTracker = PresenceTracker(ctx)

    // 이미 본(중계한) envelope id 집합 — 재전송 루프 방지.
    internal val seenEnvelopes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /** 음성 통화 상태 (단일 진실 근원). */
    sealed interface CallState {
        data object Idle : CallState
        data class Outgoing(val peer: String) : CallState
        data class Incoming(val peer: String) : CallState
        data class Active(val peer: String, val since: Long) : CallState
        /** 상대에게 닿지 않아 통화를 시작하지 못했음을 사용자에게 알린다. */
        data class Unreachable(val peer: String) : CallState
    }

    /** 파일 같이 보기 상태. 한 쪽이 열면(presenting) 두 기기가 같은 화면을 따라간다. */
    data class CoView(
        val peer: String, val path: String, val name: String, val kind: String,
        val presenting: Boolean,
        // 확대·팬 변환. (1,0,0) = 원래 그대로.
        val scale: Float = 1f, val offsetX: Float = 0f, val offsetY: Float = 0f,
        val page: Int = 0,
        val posMs: Long = 0,       // 동영상 위치 (ms)
        val playing: Boolean = false
    )

    internal val _call = MutableStateFlow<CallState>(CallState.Idle)
    val call: StateFlow<CallState> = _call
    // 같이 보기 상태. 한 쪽이 열고, 두 기기가 같은 화면을 본다.
    internal val _coView = MutableStateFlow<CoView?>(null)
    val coView: StateFlow<CoView?> = _coView
    internal val ringer = Ringer(ctx)

    /** 착신을 거절할 때 고를 수 있는 빠른 답장 문구. */
    val rejectReasons: List<String> = listOf(
        "회의 중입니다", "지금 받기 곤란합니다", "잠시 후 전화드릴게요", "운전 중입니다")

    // 이번 통화에서 두 기기가 합의한 음성 코덱. 비어 있으면 아직 합의 전.
    @Volatile internal var negotiatedCodec: String = ""

    @Volatile internal var negotiatedVideo: String = ""          // 이번 통화의 비디오 합의 결과. 비면 영상 없는 통화
    // 상대가 제시한 코덱 후보.
    @Volatile internal var incomingCodecs: List<String> = emptyList()
    private val _videoFormat = MutableStateFlow("")             // 실제로 열린 비디오 포맷. 비면 영상 없음
    val videoFormat: StateFlow<String> = _videoFormat
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn
    internal val _remoteFrame = MutableStateFlow<ByteArray?>(null) // 원격 프레임(JPEG)
    val remoteFrame: StateFlow<ByteArray?> = _remoteFrame

    internal val _seenFrom = MutableStateFlow<SeenFrom?>(null)
    val seenFrom: StateFlow<SeenFrom?> = _seenFrom

    // 지금 타이핑 중인 친구들(idKeyHex).
    internal val _typing = MutableStateFlow<Set<String>>(emptySet())
    val typing: StateFlow<Set<String>> = _typing

    val notifier = Notifier(ctx)

    /** 친구 목록 — 저장된 연락처에 '지금 상태'를 합쳐 UI가 바로 그리게 한다. 온라인일수록 위로. */
    val friends: StateFlow<List<Friend>> = combine(store.contacts, store.messages, transport.peers) { contacts, msgs, peers ->
        contacts.map { c ->
            val peer = peers.firstOrNull { it.idKeyHex == c.idKeyHex && it.state == PeerState.READY }
            val convo = msgs.filter { it.peer == c.idKeyHex }
            Friend(
                idKeyHex = c.idKeyHex, name = c.name, verified = c.verified,
                presence = when {
                    peer == null -> Presence.OFFLINE
                    peer.peerActive -> Presence.ONLINE
                    else -> Presence.STANDBY
                },
                link = peer?.let { capabilities().negotiate(it.links) },
                lastSeen = maxOf(c.lastSeen, peer?.lastSeen ?: 0L),
                lastMessage = convo.maxByOrNull { it.ts },
                pendingCount = convo.count { it.mine && it.pending },
                unreadCount = convo.count { !it.mine && !it.read })
        }.sortedWith(compareBy<Friend> { it.presence }.thenByDescending { it.lastMessage?.ts ?: it.lastSeen })
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** 연락처에 없는 주변 피어 수. */
    val unknownNearby: StateFlow<Int> = combine(store.contacts, transport.peers) { contacts, peers ->
        peers.count { p -> contacts.none { it.idKeyHex == p.idKeyHex } }
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    val peers: StateFlow<List<Peer>> get() = transport.peers
    /** 디버그용 최근 이벤트 로그(화면에 그대로 노출). */
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    init {
        // 수신 이벤트를 한 곳에서 소비한다.
        scope.launch { transport.events.collect(NodeEventCollector(this@Node, scope)) }
    }

    // --- 외부 표면 ---

    val bulkState: StateFlow<String?> get() = transport.bulkState
    val powerProfile: StateFlow<PowerProfile> get() = transport.profile
    val frozenSeconds: StateFlow<Long> get() = transport.frozenSeconds
    fun requestBulkLink(peerIdKeyHex: String) = transport.requestBulkLink(peerIdKeyHex)
    fun closeBulkLink() = transport.closeBulkLink()

    /**
     * 중계 — 평문을 상대의 중계 키로 봉인한 envelope로 만들어 연결된 이웃들에게 퍼뜨린다.
     * 이웃 중 누군가에게 건넸으면 true.
     */
    fun sendViaRelay(peerIdKeyHex: String, plaintext: ByteArray): Boolean {
        val key = relayKeyFor(peerIdKeyHex) ?: run {
            pushLog("중계로 보낼 수 없습니다 - 상대 키를 아직 모릅니다")
            return false
        }
        val sealed = SealedBox.seal(key, plaintext) ?: return false
        val env = Envelope(
            id = UUID.randomUUID().toString(),
            from = identity.hexPublic, to = peerIdKeyHex, ts = System.currentTimeMillis(),
            ttl = RELAY_TTL, hops = 0, payload = sealed.b64()).let { it.copy(sig = identity.sign(it.signed()).b64()) }
        // The id goes into the seen set before fan-out, so it is already known if a neighbor
        // passes a copy of this envelope back.
        seenEnvelopes.add(env.id)
        return fanOut(env, exclude = null)
    }

    internal fun fanOut(env: Envelope, exclude: String?): Boolean {
        val json = wireJson.encodeToString(env)
        var sent = false
        for (neighbor in transport.connectedPeerKeys()) {
            // Never hand an envelope to the neighbor it came from or back to its author. Returns
            // true if at least one neighbor accepted it, and false when no neighbor is connected.
            if (neighbor == exclude || neighbor == env.from) continue
            if (transport.sendRelay(neighbor, json)) sent = true
        }
        return sent
    }

    /** 전송 계층이 아는 중계 키, 없으면 연락처에 저장된 중계 키. */
    private fun relayKeyFor(peerIdKeyHex: String): ByteArray? {
        // A relay key known to the transport wins over the one stored with the contact. A stored
        // key that fails to unhex yields null.
        transport.relayKeyOf(peerIdKeyHex)?.let { return it }
        return store.contact(peerIdKeyHex)?.relayKeyHex?.let { Identity.unhex(it) }
    }

    /** 같이 보기를 시작한다. */
    fun startCoView(peer: String, fileId: String, path: String, name: String, kind: String) {
        // Co-view state is set before the start signal, so a VIEW_END answered at once finds it; a
        // failed send clears it again.
        _coView.value = CoView(peer, path, name, kind, presenting = true)
        if (!transport.sendViewStart(peer, fileId, name, kind)) {
            _coView.value = null
            pushLog("같이 보기를 시작하지 못했습니다 - 상대가 범위 밖입니다"); return
        }
    }

    /** 보여주는 쪽의 확대·위치·재생 상태를 반영하고 상대에게 보낸다. */
    fun pushCoView(scale: Float, ox: Float, oy: Float, page: Int = 0, posMs: Long = 0, playing: Boolean = false) {
        val cv = _coView.value ?: return
        // Only the presenting side publishes sync. A viewer's calls do nothing.
        if (!cv.presenting) return
        _coView.value = cv.copy(scale = scale, offsetX = ox, offsetY = oy, page = page, posMs = posMs, playing = playing)
        transport.sendViewSync(cv.peer, scale, ox, oy, page, posMs, playing)
    }

    fun endCoView() {
        val cv = _coView.value
        // The end signal goes out only when a session exists, but local state is cleared
        // regardless.
        if (cv != null) transport.sendViewEnd(cv.peer)
        _coView.value = null
    }

    internal val callPeer: String? get() = when (val s = _call.value) {
        is CallState.Incoming -> s.peer; is CallState.Outgoing -> s.peer
        is CallState.Active -> s.peer; is CallState.Unreachable -> s.peer; else -> null
    }

    /** 화면에 보여줄 현재 통화 코덱 라벨. 통화 중이 아니면 "-". */
    val callCodec: String get() = audio?.codecName ?: "-"

    /** 상대에게 음성 통화 신호를 보낸다. 닿지 않으면 '닿지 않음'을 기록한다. */
    fun startCall(peerIdKeyHex: String) {
        // Unreachable also blocks a new call. It stays until endCall or teardown puts the state
        // back to Idle.
        if (_call.value != CallState.Idle) return
        // READY 상태의 피어가 아니면 시작하지 않는다.
        if (peers.value.none { it.idKeyHex == peerIdKeyHex && it.state == PeerState.READY }) {
            Log.w("BBata/Call", "startCall: 신호 없음 ${peerIdKeyHex.take(8)}")
            recordCall(peerIdKeyHex, mine = true, "unreachable")
            _call.value = CallState.Unreachable(peerIdKeyHex); return
        }
        negotiatedCodec = ""; negotiatedVideo = ""   // 이 통화의 합의는 응답이 와야만 생긴다
        val video = transport.linkCarriesVideo(peerIdKeyHex)
        // The call rings before the offer goes out, so a refusal that comes back at once finds it.
        callMine = true; _call.value = CallState.Outgoing(peerIdKeyHex)
        // The transport knows of the call from the ring on, so a link lost while ringing ends it.
        transport.setCallActive(true)
        callStartedAt = 0L   // 벨이 울리는 동안엔 시간을 재지 않는다
        ringer.startOutgoing()
        armRingTimeout(peerIdKeyHex, mine = true)
        // Video formats are offered only when the link can carry video. An empty list makes this
        // an audio-only offer.
        if (!transport.sendCallOffer(peerIdKeyHex, MY_CODECS, if (video) MY_VIDEO else emptyList())) {
            Log.w("BBata/Call", "startCall: CALL_OFFER 전송 실패")
            teardownCall()
            recordCall(peerIdKeyHex, mine = true, "unreachable")
            _call.value = CallState.Unreachable(peerIdKeyHex); return
        }
        Log.i("BBata/Call", "통화 시작 -> ${peerIdKeyHex.take(8)}")
    }

    /** 응답 없는 벨은 영원히 울리지 않는다 — 제한 시간 뒤 '부재중'으로 닫는다. */
    internal var ringTimeoutJob: Job? = null
    internal fun armRingTimeout(peer: String, mine: Boolean) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = scope.launch {
            // The callee waits a little longer, so the caller's CALL_END ("timeout") ends an
            // unanswered call on both sides and each keeps exactly one missed card.
            delay(if (mine) RING_TIMEOUT_MS else RING_TIMEOUT_MS + CALLEE_GRACE_MS)
            val s = _call.value
            // The timer acts only if the call is still ringing with the same peer. An answered or
            // ended call, or a newer call with someone else, is left alone.
            val ringing = (s is CallState.Outgoing && s.peer == peer) ||
                (s is CallState.Incoming && s.peer == peer)
            if (!ringing) return@launch
            pushLog("응답이 없어 통화를 종료했습니다")
            transport.sendCallEnd(peer, "timeout", null)
            // With mine = true the missed card is stored as read. An incoming missed call stays
            // unread.
            recordCall(peer, mine, "missed")
            teardownCall()
        }
    }

    /**
     * The timer is cancelled first so it cannot fire halfway through. Idle is published last,
     * after audio and video are closed.
     */
    internal fun teardownCall() {
        ringTimeoutJob?.cancel(); ringTimeoutJob = null
        ringer.stop()
        notifier.clearCall()
        audio?.stop(); audio = null
        transport.setCallActive(false)
        closeVideoTrack()
        callStartedAt = 0L
        _call.value = CallState.Idle
    }

    /** 통화 한 통을 대화창의 카드로 기록한다. 내가 건 전화나 받은 전화는 읽은 것으로 남는다. */
    internal fun recordCall(peer: String, mine: Boolean, result: String,
                           dur: Int = 0, reason: String? = null) {
        store.add(StoredMessage(
            id = UUID.randomUUID().toString(), peer = peer, mine = mine,
            text = "", ts = System.currentTimeMillis(),
            read = mine || result == "answered",
            kind = "call", callResult = result,
            callSeconds = dur, callReason = reason))
    }

    internal var callStartedAt: Long = 0L
    /** 이번 통화를 내가 걸었는가 — 통화 카드의 mine 은 누가 끊었는지가 아니라 이것을 따른다. */
    @Volatile internal var callMine = false

    /** 착신 통화를 받는다. */
    fun answerCall() {
        val s = _call.value as? CallState.Incoming ?: return
        ringTimeoutJob?.cancel(); ringer.stop()
        notifier.clearCall()
        // The microphone must open before the answer is sent, so the caller never gets an answer
        // for a call that has no audio. beginAudio reads negotiatedCodec, so that value must
        // already be set.
        if (!beginAudio(s.peer)) {
            // 마이크를 열지 못하면 헛벨로 두지 않고 실패로 닫는다.
            failCall(s.peer, "마이크를 열지 못했습니다")
            return
        }
        transport.sendCallAnswer(s.peer, negotiatedCodec, negotiatedVideo)
        callStartedAt = System.currentTimeMillis()
        _call.value = CallState.Active(s.peer, callStartedAt)
    }

    /** 마이크 권한이 없어 착신을 받지 못했음을 발신자에게 알리고 닫는다. */
    fun declineForNoMic() {
        val s = _call.value as? CallState.Incoming ?: return
        ringTimeoutJob?.cancel(); ringer.stop()
        notifier.clearCall()
        failCall(s.peer, "마이크 권한이 없어 받지 못했습니다")
    }

    private fun failCall(peer: String, why: String) {
        pushLog(why)
        transport.sendCallEnd(peer, "failed", why)
        recordCall(peer, mine = false, "failed", reason = why)
        teardownCall()
    }

    /** 착신을 받지 않는다. 이유가 있으면 발신자에게 함께 보낸다. */
    fun rejectCall(reason: String?) {
        val s = _call.value as? CallState.Incoming ?: return
        transport.sendCallEnd(s.peer, "reject", reason)
        recordCall(s.peer, mine = false, "rejected", reason = reason)
        teardownCall()
    }

    /** 통화를 끊는다(수신/발신 양쪽). */
    fun endCall() {
        val peer = callPeer
        val s = _call.value
        if (peer != null) {
            when (s) {
                is CallState.Active -> recordCall(peer, mine = callMine, "answered",
                    dur = ((System.currentTimeMillis() - s.since) / 1000).toInt())
                is CallState.Outgoing -> recordCall(peer, mine = true, "canceled")
                is CallState.Incoming -> recordCall(peer, mine = false, "rejected")
                else -> {}
            }
            // An Unreachable call never reached the peer, so nothing is sent. An active call ends
            // with "hangup", and a ringing one in either direction ends with "reject".
            if (s !is CallState.Unreachable) transport.sendCallEnd(peer, if (s is CallState.Active) "hangup" else "reject", null)
        }
        teardownCall()
    }

    fun setMuted(m: Boolean) { audio?.muted = m }
    fun setSpeaker(on: Boolean) { audio?.setSpeaker(on) }
    val muted: Boolean get() = audio?.muted ?: false
    val isSpeakerOn: Boolean get() = audio?.isSpeakerOn ?: false

    /** 수동 새로고침 — 누가 어느 경로로 닿는지를 지금 다시 묻는다. */
    fun refreshSeenFrom() = transport.askWhereAmIAll()

    /** 카메라 토글. 비디오가 합의되지 않은 통화에서는 아무것도 하지 않는다. */
    fun setCamera(on: Boolean) {
        // negotiatedVideo is cleared in startCall. When it is empty, the camera state is not
        // touched.
        if (negotiatedVideo.isEmpty()) return   // 이 통화는 오디오 전용
        _cameraOn.value = on
        if (!on) (_call.value as? CallState.Active)?.let { transport.sendCallVideo(it.peer, ByteArray(0)) }
    }

    /** 내 카메라 프레임을 보낸다(JPEG). 카메라가 켜져 있을 때만 의미가 있다. */
    fun sendVideoFrame(jpeg: ByteArray) {
        val s = _call.value as? CallState.Active ?: return
        if (!_cameraOn.value) return
        transport.sendCallVideo(s.peer, jpeg)
    }

    // 통화 비디오 트랙 상태를 열고 닫는다.
    private fun openVideoTrack() {
        // Every call opens with the camera off and no remote frame, whatever the previous call
        // left.
        _videoFormat.value = negotiatedVideo
        _cameraOn.value = false
        _remoteFrame.value = null
    }

    private fun closeVideoTrack() {
        _videoFormat.value = ""; _cameraOn.value = false; _remoteFrame.value = null
    }

    // 통화 음성.
    internal var audio: AudioCall? = null

    /** 합의된 코덱으로 마이크를 열고 음성을 상대에게 보낸다. */
    internal fun beginAudio(peer: String): Boolean {
        // The send callback captures this peer for the life of this AudioCall.
        val a = AudioCall(ctx, { bytes -> transport.sendCallAudio(peer, bytes) },
            negotiatedCodec)
        if (!a.start()) {
            pushLog("마이크를 열지 못했습니다"); return false
        }
        // audio is kept only after start() succeeds. On failure it stays null and callCodec reads
        // "-".
        audio = a
        transport.setCallActive(true)
        openVideoTrack()
        return true
    }

    /**
     * 검색 — 사람(이름)과 메시지 본문을 함께 훑는다.
     * 이름은 메모리에서, 본문은 저장소 검색을 IO 디스패처에서 받아 친구와 이어 붙인다.
     */
    suspend fun search(raw: String): SearchResult {
        val q = raw.trim()
        // A blank query returns empty results without touching the store.
        if (q.isBlank()) return SearchResult(emptyList(), emptyList())
        val fr = friends.value
        val byKey = fr.associateBy { it.idKeyHex }
        val nameHits = fr.filter { it.name.contains(q, ignoreCase = true) }
        // The store search runs on the IO dispatcher and returns at most 60 hits.
        val hits = withContext(Dispatchers.IO) { store.search(q, 60) }
        // Hits from peers that are not in the friends list are dropped.
        val msgHits = hits.mapNotNull { m -> byKey[m.peer]?.let { MessageHit(it, m) } }
        return SearchResult(nameHits, msgHits)
    }

    // 이 기기의 링크 능력.
    fun capabilities(): LinkCapabilities = LinkCapabilities.of(ctx)

    // --- 저장소 자가 진단 ---
    /** 받은 파일이 쌓인 저장공간(바이트). */
    fun storageUsedBytes(): Long = runCatching {
        // A missing directory or an exception counts as 0 bytes.
        File(ctx.filesDir, "xfer").walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)

    /** 받은 파일을 모두 지운다(채팅 기록은 남는다). */
    fun clearReceivedFiles() {
        runCatching { File(ctx.filesDir, "xfer").deleteRecursively() }
        pushLog("받은 파일을 정리했습니다")
    }

    // --- 배터리 최적화 예외 진단 ---
    /** 이 앱이 배터리 최적화에서 예외인가. */
    fun isBatteryExempt(): Boolean = runCatching {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(true)   // 조회 실패면 굳이 경고 안 띄움

    // --- 라이프사이클 ---

    fun start() {
        // compareAndSet lets only the first caller start. stop() proceeds only after a successful
        // start.
        if (!started.compareAndSet(false, true)) return
        presenceTracker.start()
        scope.launch { presenceTracker.active.collect { transport.setForegroundActive(it) } }
        // 닿는 친구에게 밀린 글을 흘려보낸다.
        scope.launch {
            friends.collect { list ->
                for (f in list) {
                    // This runs again on every friends emission, so any change to contacts,
                    // messages or peers retries the queue.
                    if (f.presence != Presence.OFFLINE && f.pendingCount > 0) flushPending(f.idKeyHex)
                }
            }
        }
        transport.start()
        _running.value = true
        // relayLoop runs while _running is true, so it has to start after _running is set. stop()
        // ends it only once the current sweep delay has passed.
        relayLoop()
    }

    // 실행 중인 동안 주기적으로, 인터넷이 있고 중계를 켜 두었으면 연락처마다 중계 서버에 접속한다.
    private fun relayLoop() = scope.launch {
        Dbg.i("Node", "중계 고리 시작")
        while (_running.value) {
            if (prefs.useRelay && transport.hasInternet()) {
                for (c in store.contacts.value) {
                    // Contacts whose id does not unhex, or that have no relay key yet, are skipped
                    // in this sweep.
                    val id = Identity.unhex(c.idKeyHex) ?: continue
                    val r = relayKeyFor(c.idKeyHex) ?: continue
                    transport.dialRelay(id, r, prefs.relayHostPref, prefs.relayPortPref)
                }
            }
            delay(RELAY_SWEEP_MS)
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        presenceTracker.stop()
        transport.stop()
        _running.value = false
    }

    /** 친구에게 글을 보낸다 - 직접 못 보내면 중계를 시도하고, 그래도 안 되면 큐에 남긴다. */
    fun send(peerIdKeyHex: String, text: String, replyTo: String? = null) {
        // Blank text is ignored. The stored and sent text is capped at 4096 characters.
        val body = text.trim(); if (body.isEmpty()) return
        val msg = StoredMessage(id = UUID.randomUUID().toString(),
            peer = peerIdKeyHex, mine = true, text = body.take(4096), ts = System.currentTimeMillis(),
            pending = true, replyTo = replyTo)
        // The message is stored as pending before any send. Only a direct send calls markSent, so
        // after a relay hand-off it is still pending.
        store.add(msg)   // 상대가 없어도 일단 보관
        val content = Content(id = msg.id, kind = "text", text = msg.text, replyTo = replyTo)
        val bytes = wireJson.encodeToString(content).toByteArray(Charsets.UTF_8)
        if (transport.send(peerIdKeyHex, bytes)) {
            store.markSent(msg.id)
        } else if (sendViaRelay(peerIdKeyHex, bytes)) {
            pushLog("직접 닿지 않아 중계로 보냈습니다")
        } else {
            pushLog("상대가 범위 밖 — 큐에 보관 (${body.take(12)}...)")
        }
    }

    // 고침·회수 — 신호를 보내고, 장부는 신호가 닿지 않아도 즉시 반영한다.
    fun editMessage(peerIdKeyHex: String, id: String, text: String) {
        val body = text.trim(); if (body.isEmpty()) return
        val cur = store.byId(id) ?: return
        // Only my own, unrevoked text messages can be edited. Unchanged text sends nothing.
        if (!cur.mine || cur.revoked || cur.kind != "text") return
        val trimmed = body.take(4096)
        if (trimmed == cur.text) return
        val ts = System.currentTimeMillis()
        store.applyEdit(id, trimmed, ts)
        if (!transport.sendEdit(peerIdKeyHex, id, trimmed, ts))
            pushLog("상대가 범위 밖이라 고친 내용이 아직 전해지지 않았습니다")
    }

    fun revokeMessage(peerIdKeyHex: String, id: String) {
        val cur = store.byId(id) ?: return
        if (!cur.mine) return   // 쓴 사람만 거둔다
        val sent = transport.sendRevoke(peerIdKeyHex, id)
        // The local revoke happens whether or not the signal got through.
        store.revoke(id)
        if (!sent) pushLog("상대가 범위 밖 — 상대 기기에서는 아직 지워지지 않았습니다")
    }

    /** 친구에게 파일을 보낸다 — 먼저 앱 저장소로 복사한 뒤 큐에 올린다. */
    fun sendFile(peerIdKeyHex: String, uri: Uri, displayName: String, mime: String) {
        scope.launch {
            val out = File(ctx.filesDir, "outbox").apply { mkdirs() }
            // The millisecond prefix keeps repeated sends of the same name apart. The display name
            // is cut to 60 characters.
            val dest = File(out, "${System.currentTimeMillis()}_${displayName.take(60)}")
            val ok = runCatching {
                // A null stream from the resolver counts as failure, just like an exception. use
                // closes both streams.
                ctx.contentResolver.openInputStream(uri)?.use { ins ->
                    FileOutputStream(dest).use { ins.copyTo(it) }
                } != null
            }.getOrDefault(false)
            if (!ok) { pushLog("파일을 읽을 수 없습니다"); return@launch }
            queueFile(peerIdKeyHex, dest, displayName, mime)
        }
    }

    private fun queueFile(peerIdKeyHex: String, file: File, name: String, mime: String) {
        val id = UUID.randomUUID().toString()
        // 읽을 수 있는 파일만 큐에 올린다. 아니면 오류 카드로 남기고 알린다.
        if (file.isFile && file.canRead()) {
            store.add(StoredMessage(id = id, peer = peerIdKeyHex, mine = true, text = name,
                ts = System.currentTimeMillis(), pending = true, kind = "file", fileName = name, fileSize = file.length(), progress = 0f, sourcePath = file.absolutePath))
            if (!transport.sendFile(peerIdKeyHex, file, name, mime, id)) {
                pushLog("상대가 범위 밖 - 보관했다가 다시 만나면 자동으로 보냅니다")
            }
        } else {
            store.add(StoredMessage(id = id, peer = peerIdKeyHex, mine = true, text = name,
                ts = System.currentTimeMillis(), pending = false, kind = "file", fileName = name, fileSize = file.length(), progress = 0f, error = "이 파일을 열 수 없습니다", sourcePath = file.absolutePath))
            pushLog("파일을 열 수 없습니다: $name")
        }
    }

    /** QR로 받은 연락처를 저장하고 바로 인증된 것으로 표시한다. */
    fun addContactFromQr(idKeyHex: String, name: String, relayKeyHex: String = "") {
        // This is checked before seeContact, which would otherwise make every contact look already
        // known.
        val known = store.contact(idKeyHex) != null
        store.seeContact(idKeyHex, name, relayKeyHex)
        store.setVerified(idKeyHex, true)
        pushLog((if (known) "QR 로 다시 확인: " else "QR 로 친구 추가: ") + name)
    }

    /** 자기 기기의 파일을 보낸다. */
    fun sendLocalFile(peerIdKeyHex: String, file: File) {
        queueFile(peerIdKeyHex, file, file.name, "application/octet-stream")
    }

    /** 보이스노트 전송 — 이름은 '음성 N초'로 붙어 일반 파일 카드로 배달·보관된다. */
    fun sendVoice(peerIdKeyHex: String, file: File, seconds: Int) {
        queueFile(peerIdKeyHex, file, "음성 ${seconds}초", "audio/mp4")
    }

    /** 이 친구의 대화방을 열었다 - 알림을 치우고 읽음 처리하며 수신 확인을 보낸다. */
    fun openChat(peerIdKeyHex: String) {
        Dbg.i("Chat", "방 봄 ${peerIdKeyHex.take(8)}")
        // closeChat reads openChatKey to know which room to send typing-off to.
        notifier.openChatKey = peerIdKeyHex
        notifier.clear(peerIdKeyHex)
        store.markRead(peerIdKeyHex)
        transport.sendReceipt(peerIdKeyHex, store.unreportedFrom(peerIdKeyHex))
    }

    /**
     * 대화방을 나간다 — 타이핑 신호를 끄고, 열린 방을 비운다.
     */
    fun closeChat() {
        Dbg.i("Chat", "방 나옴 ${notifier.openChatKey?.take(8) ?: "-"}")
        // Typing-off goes to the open room before the key is cleared.
        notifier.openChatKey?.let { transport.sendTyping(it, false) }
        notifier.openChatKey = null
    }

    /** 타이핑 신호를 보낸다. */
    fun setTyping(peerIdKeyHex: String, typing: Boolean) = transport.sendTyping(peerIdKeyHex, typing)

    /**
     * 보관돼 있던 밀린 글·파일을 그 친구에게 순서대로 보낸다. 보내다 막히면 거기서 멈추고
     * 나머지는 다음 기회를 기다린다. 보낼 수 없게 된 파일은 오류로 표시한다.
     */
    internal fun flushPending(peerIdKeyHex: String) {
        val queued = store.pendingFor(peerIdKeyHex)
        if (queued.isEmpty()) return
        var sent = 0
        for (m in queued) {
            // pendingAction gets a check that a stored path is still a readable file.
            val action = pendingAction(m) { File(it).let { f -> f.isFile && f.canRead() } }
            when (action) {
                PendingAction.JustClear -> store.markSent(m.id)
                is PendingAction.Gone -> { store.updateFile(m.id, 0f, error = action.reason); continue }
                is PendingAction.AsFile -> {
                    val f = File(action.path)
                    // A failed send stops the loop, so later entries keep their order for the next
                    // try.
                    // A file that is already streaming is not a new delivery.
                    if (m.id in transport.sendingFiles) continue
                    if (!transport.sendFile(peerIdKeyHex, f, m.fileName ?: f.name,
                            "application/octet-stream", m.id)) break
                }
                PendingAction.AsText -> {
                    val content = Content(id = m.id, kind = "text", text = m.text, replyTo = m.replyTo)
                    val bytes = wireJson.encodeToString(content).toByteArray(Charsets.UTF_8)
                    if (!transport.send(peerIdKeyHex, bytes)) break
                    store.markSent(m.id)
                }
            }
            sent++
        }
        if (sent > 0) {
            // stuck counts everything not sent, including Gone entries. For example, with 5
            // queued, one sent, one Gone, one sent, then a failure: sent = 2 and stuck = 3.
            val stuck = queued.size - sent
            pushLog("밀린 메시지 ${sent}건 배달 완료" + if (stuck > 0) " · ${stuck}건은 다음에" else "")
        }
    }

    /** 이 피어와 쓸 전송 경로. READY가 아니면 BLE만, 아니면 양쪽 링크 능력으로 협상한다. */
    fun linkWith(peer: Peer): BulkLink =
        if (peer.state != PeerState.READY) BulkLink.BLE_ONLY
        else capabilities().negotiate(peer.links)

    // --- 이벤트 수신 ---

    /**
     * Only the last 100 entries are kept.
     */
    internal fun pushLog(s: String) { _log.value = (_log.value + s).takeLast(100) }

    companion object {
        const val RELAY_TTL = 4

        // 중계 서버 접속을 다시 훑는 주기.
        private const val RELAY_SWEEP_MS = 60_000L

        // 응답 없는 벨을 끊기까지의 시간.
        private const val RING_TIMEOUT_MS = 60_000L
        private const val CALLEE_GRACE_MS = 5_000L

        // 통화 오퍼에 싣는 음성 코덱 — 이 기기가 인코드와 디코드를 모두 할 수 있는 것만.
        internal val MY_CODECS get() = AudioCall.usable(listOf("opus", "amrwb", "pcm16"))

        /** 상대가 제시한 비디오 포맷 중 내가 아는 첫 포맷을 고른다. 링크가 비디오를 못 나르면 "". */
        fun pickVideo(theirs: List<String>, linkCarriesVideo: Boolean): String {
            if (!linkCarriesVideo) return ""
            // My own order in MY_VIDEO sets the preference. No common format gives "".
            return MY_VIDEO.firstOrNull { it in theirs } ?: ""
        }

        // 내가 주고받을 수 있는 통화 비디오 포맷.
        private val MY_VIDEO = listOf("mjpeg")
    }
}
