/*
 * Runs peer links over BLE GATT, LAN sockets and relay sockets, all stored as PeerLink objects in
 * the links map under an address key such as a BLE address, lan:host:port or net:slot. start
 * launches the status, keepalive and scan loops, and the discovery and dial paths create links.
 * Each link chunks outgoing frames through its own queue, reassembles incoming bytes and runs
 * HELLO and HELLO_ACK into a Session. The public send methods then pick a live session link by
 * identity-key hex and seal frames through it. Peer state is mirrored into peers under peersLock,
 * outcomes leave as TransportEvent values, and stop tears everything down.
 */
package link.bbata.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import link.bbata.AppPermissions
import link.bbata.Dbg
import link.bbata.Prefs
import link.bbata.crypto.Rendezvous
import link.bbata.crypto.Session
import link.bbata.identity.Identity
import link.bbata.identity.Identity.Companion.hex
import link.bbata.protocol.BBATA_RX_UUID
import link.bbata.protocol.BBATA_SERVICE_UUID
import link.bbata.protocol.BBATA_TX_UUID
import link.bbata.protocol.CCC_DESCRIPTOR_UUID
import link.bbata.protocol.CallAnswerBody
import link.bbata.protocol.CallEndBody
import link.bbata.protocol.CallOfferBody
import link.bbata.protocol.EditBody
import link.bbata.protocol.FileAck
import link.bbata.protocol.FileDone
import link.bbata.protocol.FileOffer
import link.bbata.protocol.FrameType
import link.bbata.protocol.Hello
import link.bbata.protocol.Limits
import link.bbata.protocol.LinkOffer
import link.bbata.protocol.Presence
import link.bbata.protocol.Receipt
import link.bbata.protocol.RevokeBody
import link.bbata.protocol.SeenFrom
import link.bbata.protocol.Typing
import link.bbata.protocol.ViewStart
import link.bbata.protocol.ViewSync
import link.bbata.protocol.Wire
import link.bbata.protocol.wireJson

/** GATT 속성 값의 최대 크기(바이트) */
const val GATT_MAX_ATTR = 512

private const val TAG = "BBata/BLE"

/** MTU-3(최소 20)으로 청크 크기를 구한다. BLE 전용 링크는 GATT 속성 상한(512)으로 자르고,
 *  [overTcp] 면 자르지 않는다. */
fun chunkSizeFor(mtu: Int, overTcp: Boolean): Int {
    // Subtracts the 3-byte ATT header and never goes below 20: mtu 23 gives 20, mtu 185 gives 182,
    // and any mtu under 23 still gives 20.
    val fromMtu = (mtu - 3).coerceAtLeast(20)
    // Over BLE the result is capped at GATT_MAX_ATTR, so mtu 517 gives 514 and then 512. Over TCP
    // it is kept as is, so the 16387 that attachSocket sets gives 16384.
    return if (overTcp) fromMtu else fromMtu.coerceAtMost(GATT_MAX_ATTR)
}

/**
 * BLE + LAN 피어 전송.
 * GATT 서버와 광고를 띄우고, 전원 프로파일에 맞춘 스캔 듀티사이클을 돌리며,
 * 링크 핑과 동결(시계 점프) 관측을 함께 수행한다.
 *
 * 폰↔폰 전송. BLE GATT 또는 LAN 소켓 링크 위에 암호화 세션을 세우고
 * 메시지·프레즌스 프레임을 주고받는다.
 *
 * Peer transport: BLE, LAN and internet-relay links to other peers, kept in one
 * table keyed by link address ("lan:<host>:<port>", "net:<slot>", ...).
 */
@SuppressLint("MissingPermission")
class BleTransport(
    private val ctx: Context,
    private val identity: Identity,
    private val scope: CoroutineScope,
) {
    companion object {
        // 광고의 제조사 데이터에 에페메랄 ID를 싣는 키.
        private const val MANUFACTURER_ID = 0xFFFF
        private const val ADV_INTERVAL_UNITS = 1600
        /**
         * Period of the keepalive loop in start, which calls ping on every link; ping also drops
         * session links that are no longer live.
         */
        private const val KEEPALIVE_MS = 8_000L
        /**
         * A discovered peer not seen within this window is removed by pruneStalePeers, unless a
         * link still exists for its address.
         */
        private const val PEER_TTL_MS = 60_000L
        /**
         * Time after a PeerLink is created before handshakeTimeout drops it if no session has
         * opened yet.
         */
        private const val HANDSHAKE_TIMEOUT_MS = 12_000L
        /**
         * The status loop wakes every 30 s. A wall-clock gap longer than this between two wakes is
         * reported as a freeze.
         */
        private const val FROZEN_GAP_MS = 90_000L
        /**
         * Upper bound on the doubling BLE reconnect delay computed in dropLink.
         */
        private const val RECONNECT_MAX_MS = 16_000L
        /**
         * 15 minutes, i.e. 900000 ms of accumulated scan cycles, before the advertised ephemeral
         * ID may rotate.
         */
        private const val EPH_ROTATE_MS = 15 * 60 * 1000L
        /**
         * sendCallAudio drops an audio chunk when the link already has more than this many chunks
         * queued.
         */
        private const val CALL_QUEUE_MAX = 24
        /**
         * How long the main loop skips BLE scanning while a live LAN session exists. The emergency
         * profile uses the shorter value on the next line, so BLE is checked again sooner.
         */
        private const val BLE_IDLE_WHEN_LAN_MS = 60_000L
        private const val BLE_IDLE_WHEN_LAN_EMERGENCY_MS = 20_000L
        /**
         * Delay before redialing a relay link that had reached a session when it dropped.
         */
        private const val RELAY_REDIAL_MS = 1_500L
        /**
         * The BLE reconnect in dropLink gives up on the failure that brings the consecutive count
         * to this value, and then removes peers at that address that have no identity key.
         */
        private const val MAX_CONNECT_FAILS = 4
        /**
         * sendCallVideo drops a frame when more than this many chunks are already queued on the
         * link.
         */
        private const val VIDEO_DROP_QUEUE = 25
        private const val SCAN_ON_MS  = 6_000L
        private const val SCAN_OFF_MS  = 10_000L

        /**
         * Makes a fresh 4-byte ephemeral ID from SecureRandom. It is advertised as manufacturer
         * data and compared in maybeConnect, and is replaced only by rotateEphemeralId.
         */
        private fun randomEph(): ByteArray {
            val bytes = ByteArray(4)
            SecureRandom().nextBytes(bytes)
            return bytes
        }
    }

    /**
     * The safe cast yields null when no Bluetooth service exists. adapter is then null, so every
     * BLE step below returns early while LAN and relay links keep working.
     */
    private val btManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter
    /**
     * Holds an immutable list that is replaced whole. Writers do their read-modify-write under
     * peersLock, so concurrent scan results and session updates do not overwrite each other.
     */
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers
    private val peersLock = Any()
    /**
     * The extra buffer of 64 lets emissions complete without suspending while collectors lag; emit
     * also wraps each call in its own coroutine.
     */
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<TransportEvent> = _events
    // 마지막 동결 길이(초). 30초 주기 점검 사이가 90초를 넘게 벌어지면 갱신된다.
    private val _frozenSeconds = MutableStateFlow(0L)
    val frozenSeconds: StateFlow<Long> = _frozenSeconds
    // 현재 전원 프로파일
    private val _profile = MutableStateFlow(PowerProfile.NORMAL)
    val profile: StateFlow<PowerProfile> = _profile
    /**
     * Set by start and cleared by stop with compareAndSet, so each runs once per cycle. Every
     * background loop and delayed redial checks it before acting.
     */
    private val running = AtomicBoolean(false)
    /** 링크 id -> PeerLink. LAN 링크는 "lan:" 접두사를 쓴다. */
    internal val links = Collections.synchronizedMap(LinkedHashMap<String, PeerLink>())
    // 받는 중인 파일: 파일 ID → IncomingFile
    private val incoming = Collections.synchronizedMap(HashMap<String, IncomingFile>())
    // 상대가 FILE_ACK로 알려준 파일 ID → 받은 바이트 (이어보내기 오프셋)
    internal val resumeOffsets = Collections.synchronizedMap(HashMap<String, Long>())
    /**
     * Directory for partially received files; it is created on first use and passed to each
     * IncomingFile.
     */
    private val xferDir by lazy { File(ctx.filesDir, "xfer").also { it.mkdirs() } }
    // 와이파이 다이렉트 벌크 링크.
    internal val bulk = WifiBulkLink(ctx)
    // 파일에 저장된 16자 LAN ID를 재사용하고, 없거나 형식이 다르면 새로 만들어 저장한다.
    private val lanId: String by lazy {
        // Reuses the stored ID only when it is exactly 16 characters long. Otherwise 8 fresh
        // random bytes are hex-encoded and written back, and a failed write just means a new ID on
        // the next run.
        val f = File(ctx.filesDir, "lanid")
        val existing = runCatching { if (f.exists()) f.readText().trim() else null }.getOrNull()
        if (existing != null && existing.length == 16) existing
        else Identity.hex(ByteArray(8).also { SecureRandom().nextBytes(it) }).also { runCatching { f.writeText(it) } }
    }
    /**
     * Routes the discovery callbacks into this class: the ID comes from lanId, accepted sockets go
     * to onLanAccepted, and found services go to onLanDial, whose third argument is ignored. Log
     * lines become TransportEvent.Log.
     */
    internal val lan = LanDiscovery(ctx, { lanId }, { sock -> onLanAccepted(sock) }, { host, port, _ -> onLanDial(host, port) }) { emit(TransportEvent.Log(it)) }
    // Link key -> (host, port) we dialed ourselves.
    private val lanTargets = ConcurrentHashMap<String, Pair<String, Int>>()
    // At most one in-flight connect per HOST. Keying on the host (not the whole link
    // key) makes a later port for the same host a no-op.
    private val lanDialing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Relay link addresses with a dial in flight.
    private val relayDialing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Dial arguments per relay address. They are kept so dropLink can redial the same peer after a
     * session link drops, and are removed when a drop happens without a session.
     */
    private val relayDialArgs = ConcurrentHashMap<String, RelayTarget>()
    // Relay sockets opened during a dial that has not finished yet.
    private val parkedRelay = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())

    // address → 연결 실패 횟수
    private val connectFails = ConcurrentHashMap<String, Int>()

    /**
     * Readable Wi-Fi Direct progress text. It is null when no bulk link is in progress and after
     * closeBulkLink.
     */
    internal val _bulkState = MutableStateFlow<String?>(null)
    val bulkState: StateFlow<String?> = _bulkState
    /// 링크가 밀려 버린 영상 조각 누계.
    @Volatile
    var videoDropped: Int = 0
        /**
         * Only this class increments the count: sendCallVideo adds one for each frame over 65536
         * bytes or each frame that meets a full queue.
         */
        private set
    /**
     * Guards startScan and stopScan, so the scanner is started and stopped only once per duty
     * cycle.
     */
    private var scanning = false

    /**
     * Last network description. onCapabilitiesChanged compares against it, so only actual changes
     * are logged.
     */
    private var lastNetDesc = ""
    /**
     * Read by dropLink to decide whether losing a session link should emit CallDropped.
     */
    @Volatile
    private var callActive = false
    /**
     * The main scan loop, which stop cancels before it stops scanning and advertising.
     */
    private var loopJob: Job? = null
    /** 이 단말의 ephemeral BLE 별칭(런타임 임의 4바이트, 영속X). */
    @Volatile
    private var ephId = randomEph()
    /**
     * Socket of the Wi-Fi Direct bulk link, set once requestBulkLink or joinBulkLink connects and
     * closed by closeBulkLink.
     */
    @Volatile internal var bulkSocket: Socket? = null
    // 벌크 링크를 함께 쓰는 상대 링크 (벌크 링크를 닫을 때 LINK_CLOSE 를 보낸다)
    @Volatile private var bulkPeer: PeerLink? = null

    /**
     * Non-null while a default-network callback is registered. watchNetwork and unwatchNetwork use
     * it, so the callback is registered at most once.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set by the advertising-set callback and cleared by stopAdvertising. stopAdvertisingSet is
     * called only when it is non-null.
     */
    private var advSet: AdvertisingSet? = null
    /**
     * Non-null while BLE is up. The main loop treats null as a sign that the GATT server must be
     * reopened, and isLive of server-side links requires it.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * The notify characteristic of the local service. Every server-side link writes its chunks
     * through it.
     */
    private var txChar: BluetoothGattCharacteristic? = null
    /**
     * Foreground flag last sent as presence. openSession sends it to each new session, and
     * setForegroundActive sends it only when it changes.
     */
    @Volatile
    private var selfActive = false

    /**
     * Stores the set even when the status reports failure; the failure is only logged.
     */
    private val advSetCb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
                emit(TransportEvent.Log("광고 실패 status=$status"))
            advSet = set
        }
    }

    /**
     * Only reports failures, because the legacy API gives no handle to keep.
     */
    @Suppress("DEPRECATION")
    private val legacyAdvCb = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            emit(TransportEvent.Log("광고 실패 code=$errorCode"))
        }
    }

    /**
     * Passes the device, the manufacturer data under MANUFACTURER_ID (null when absent) and the
     * RSSI to onSeen. Batch results go through the same path.
     */
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val dev = result.device ?: return
            val eph = result.scanRecord
                ?.getManufacturerSpecificData(MANUFACTURER_ID)
            onSeen(dev, eph, result.rssi)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { onScanResult(0, it) }
        }
        override fun onScanFailed(errorCode: Int) {
            emit(TransportEvent.Log("스캔 실패 code=$errorCode"))
        }
    }

    // GATT 서버 쪽 이벤트를 주소별 PeerLink로 넘긴다.
    private val serverCb = object : BluetoothGattServerCallback() {
        // A disconnect goes through dropLink. A connect reuses the link already stored for the
        // address, such as this side's own client link, or creates a non-initiator one. It then
        // attaches the device, so isLive can see the server side, and marks the peer as
        // handshaking.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> dropLink(device.address)
                BluetoothProfile.STATE_CONNECTED -> {
                    val link = synchronized(links) {
                        links.getOrPut(device.address) { PeerLink(device.address, false) }
                    }
                    link.attachServerSide(device)
                    update(device.address) { it.copy(state = PeerState.HANDSHAKING) }
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // The response is sent before the UUID check, so writes to any characteristic are
            // acknowledged. Only writes to RX are fed to the link's reassembler.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            if (characteristic.uuid != BBATA_RX_UUID) return
            val link = synchronized(links) { links[device.address] }
            link?.onChunk(value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            // Any descriptor write is taken as the peer enabling notifications. It starts pumping
            // chunks that were queued before notifications could be sent.
            val link = synchronized(links) { links[device.address] }
            link?.onServerNotifyEnabled()
        }

        // Each completed notification clears the link's writing flag and sends the next chunk, so
        // the server side keeps only one notification in flight at a time.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val link = synchronized(links) { links[device.address] }
            link?.onWriteComplete()
        }

        // Later chunking in enqueueFrame uses the new value; chunks already queued keep their old
        // size.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            val link = synchronized(links) { links[device.address] }
            link?.mtu = mtu
        }
    }

    /**
     * Maps an address to the time of the last handled drop; dropLink uses it to ignore repeat
     * drops within one second.
     */
    private val recentDrops = Collections.synchronizedMap(HashMap<String, Long>())
    private val prefs by lazy { Prefs(ctx) }

    // 값이 바뀌었을 때만 모든 링크에 presence를 보낸다.
    fun setForegroundActive(active: Boolean) {
        // Returning when nothing changed avoids resending presence on repeated calls with the same
        // value. Links without a session skip it inside sendPresence.
        if (selfActive == active) return
        selfActive = active
        val snapshot = synchronized(links) { links.values.toList() }
        snapshot.forEach { it.sendPresence(active) }
    }

    /** 통화 중인지 표시한다. 통화 중에 세션 링크가 끊기면 [dropLink] 가 CallDropped 를 낸다. */
    fun setCallActive(active: Boolean) { callActive = active }

    /**
     * Any exception from the query counts as unsupported.
     */
    private val extendedSupported: Boolean
        get() = runCatching { adapter?.isLeExtendedAdvertisingSupported == true }.getOrDefault(false)

    val isReady: Boolean
        get() = adapter?.isEnabled == true

    /**
     * Idempotent: a second call while running returns at once. LAN discovery and dialing of
     * remembered endpoints start whatever the Bluetooth state, while the GATT server and
     * advertising start only when bleUsable holds.
     */
    fun start() {
        if (!running.compareAndSet(false, true)) return
        // Wi-Fi 변화 관찰
        watchNetwork()
        // LAN 탐색 시작
        lan.start()
        // 기억해 둔 피어에 다시 연결
        scope.launch(Dispatchers.IO) { dialRemembered() }
        if (bleUsable()) {
            startGattServer()
            startAdvertising()
        } else if (adapter?.isEnabled != true) {
            emit(TransportEvent.Log("블루투스가 꺼져 있습니다 - 같은 와이파이의 친구와는 계속 연결됩니다"))
        } else {
            // 권한이 없어도 LAN 은 계속 돈다
            emit(TransportEvent.Log("블루투스 권한이 아직 없습니다 - 허용하면 근처 친구도 찾습니다"))
        }

        // 30초마다 상태 한 줄을 남기고, 주기 사이가 크게 벌어졌으면 동결로 본다
        scope.launch {
            // Example: the loop wakes at 0 and then, after the device slept, at 125000 ms. The gap
            // exceeds FROZEN_GAP_MS, so frozenSeconds becomes 125 and a log event is emitted.
            var last = System.currentTimeMillis()
            while (isActive && running.get()) {
                delay(30_000)
                val now = System.currentTimeMillis()
                val gap = now - last
                last = now
                // 상태 한 줄 — 프로파일과 링크 목록
                val snapshot = synchronized(links) {
                    // Iterating a synchronizedMap requires holding its lock. That is why every
                    // walk over links in this class runs inside synchronized(links).
                    links.entries.joinToString(", ") { (k, l) ->
                        "$k[live=${l.isLive} sess=${l.session != null}]"
                    }
                }
                Dbg.i(TAG,
                    "상태 프로파일=${_profile.value.label} 링크=${snapshot.ifEmpty { "없음" }}" +
                    if (gap > FROZEN_GAP_MS) " ※동결 ${gap / 1000}초" else "")
                if (gap > FROZEN_GAP_MS) {
                    _frozenSeconds.value = gap / 1000
                    emit(TransportEvent.Log("기기가 앱을 ${gap / 1000}초간 재웠습니다"))
                }
            }
        }
        // 라이브니스 핑 — 8초마다 모든 링크에 핑
        scope.launch {
            // Takes a snapshot before pinging, because ping may call dropLink, which removes
            // entries from the map.
            while (isActive && running.get()) {
                delay(KEEPALIVE_MS)
                val peers = synchronized(links) { links.values.toList() }
                peers.forEach { it.ping() }
            }
        }
        // 본루프: 프로파일 갱신 + 스캔 듀티사이클
        loopJob = scope.launch {
            // Adds up milliseconds toward EPH_ROTATE_MS. It also grows during LAN idle windows,
            // but the rotation check runs only on the scanning path.
            var idleMs = 0L
            while (isActive && running.get()) {
                updateProfile()
                // When Bluetooth or its permissions go away, the GATT server is closed once,
                // detected by gattServer being non-null. After that the loop only switches LAN
                // with Wi-Fi every 10 s.
                if (!bleUsable()) {
                    // 블루투스가 내려갔으면 스캔/광고/GATT 를 거둠 — LAN 은 계속.
                    if (gattServer != null) {
                        stopScan(); stopAdvertising()
                        runCatching { gattServer?.close() }; gattServer = null
                        emit(TransportEvent.Log("블루투스가 꺼졌습니다 - LAN 링크만 유지합니다"))
                    }
                    // Wi-Fi 상태에 맞춰 LAN 탐색을 켜고 끈다
                    if (lan.onWifi() && !lan.isRunning) lan.start()
                    if (!lan.onWifi() && lan.isRunning) lan.stop()
                    delay(10_000); continue
                }
                // A null server once BLE is usable again means it was torn down above or failed to
                // open, so it is reopened together with advertising.
                if (gattServer == null) {
                    emit(TransportEvent.Log("블루투스가 켜졌습니다"))
                    startGattServer(); startAdvertising()
                }
                val p = _profile.value

                // 살아 있는 LAN 세션이 있으면 BLE 스캔을 건너뛴다
                val hasLiveLan = synchronized(links) {
                    // A LAN link counts only if it is live and has a session; a socket that is
                    // still handshaking does not pause scanning.
                    links.any { (id, pl) -> id.startsWith("lan:") && pl.isLive && pl.session != null }
                }

                val idleWindow = if (p.isEmergency) BLE_IDLE_WHEN_LAN_EMERGENCY_MS else BLE_IDLE_WHEN_LAN_MS
                // With a live LAN session the loop sleeps for the idle window instead of scanning.
                // It still prunes stale peers and stops LAN discovery once Wi-Fi is gone.
                if (hasLiveLan) {
                    delay(idleWindow)
                    idleMs += idleWindow
                    // 스캔은 쉬되 오래된 피어는 정리한다
                    pruneStalePeers()
                    if (!lan.onWifi()) lan.stop()
                    continue
                }

                // One duty cycle: scan for the profile's on time, stop, then stay idle for its off
                // time.
                startScan(); delay(p.scanOnMs); stopScan()
                delay(p.scanOffMs)
                idleMs += p.scanOnMs + p.scanOffMs

                // 15분마다, 연결된 링크가 하나도 없을 때만 광고 eph_id 를 회전한다
                if (idleMs >= EPH_ROTATE_MS) {
                    // Example: if each cycle adds 16000 ms, the check passes on the 57th cycle, at
                    // 912000 ms. The counter resets even when links exist, so rotation then waits
                    // another full period.
                    idleMs = 0L
                    // Skipped while any link exists. This side's ephemeral ID was sent in its
                    // Hello, and onSeen matches advertisements against the ID a session learned.
                    if (synchronized(links) { links.isEmpty() }) {
                        rotateEphemeralId()
                    }
                }
                pruneStalePeers()
                if (lan.onWifi() && !lan.isRunning) lan.start()
                if (!lan.onWifi() && lan.isRunning) lan.stop()
            }
        }
        emit(TransportEvent.Log("BLE 시작 (확장광고 ${if (extendedSupported) "지원" else "미지원"})"))
    }

    private fun watchNetwork() {
        if (netCallback != null) return
        val cm = runCatching {
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }.getOrNull() ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Records the description, so onCapabilitiesChanged can tell a real change from a
                // repeat.
                lastNetDesc = describe(cm, network)
                Dbg.i(TAG, "망 붙음 $lastNetDesc")
            }
            override fun onLost(network: Network) {
                // Only logs how many relay sockets from unfinished dials were open when the
                // network went away; it closes nothing.
                Dbg.i(TAG,
                    "망 끊김 - 중계 소켓 ${parkedRelay.size}개가 옛 망에 매달려 있었다")
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // 망 설명이 달라졌을 때만 기록한다.
                val now = describe(cm, network)
                if (now != lastNetDesc) {
                    lastNetDesc = now
                    Dbg.i(TAG, "망 바뀜 $now")
                }
            }
        }
        // A failed registration is only logged, and the transport runs on without the watcher.
        try { cm.registerDefaultNetworkCallback(cb); netCallback = cb }
        catch (t: Throwable) { Dbg.i(TAG, "망 감시 등록 실패 ${t.javaClass.simpleName}") }
    }

    private fun describe(cm: ConnectivityManager, network: Network): String {
        // Returns the transport kind, then the metered marker, then the validated marker. When the
        // capabilities cannot be read it returns the unknown marker instead.
        val c = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return "알 수 없음"
        // The first matching transport wins, so a network that has both Wi-Fi and VPN transports
        // is reported as Wi-Fi.
        val kind = when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "와이파이"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "이동통신"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "유선"
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "기타"
        }
        // NOT_METERED 능력이 없으면 종량제 망이다.
        val metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val validated = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return kind + (if (metered) " 종량" else " 정액") +
            (if (validated) " 확인됨" else " 미확인")
    }

    private fun unwatchNetwork() {
        // Clears the field before unregistering, so a later watchNetwork can register again even
        // if unregistering throws.
        val cb = netCallback ?: return
        netCallback = null
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
    }

    fun stop() {
        // running is cleared first, so delayed redials and loops stop acting. The main loop is
        // then cancelled before BLE scanning and advertising are stopped.
        if (!running.compareAndSet(true, false)) return
        unwatchNetwork()
        loopJob?.cancel(); loopJob = null
        stopScan()
        stopAdvertising()
        lan.stop(); lanTargets.clear()
        val list = synchronized(links) { links.values.toList() }
        // Links are closed from a snapshot, so close runs without holding the map lock.
        list.forEach { it.close() }
        links.clear()
        // Closes relay sockets from dials that are still in progress, so they do not stay open
        // after stop.
        parkedRelay.toList().forEach { runCatching { it.close() } }
        parkedRelay.clear()
        runCatching { gattServer?.close() }; gattServer = null
        _peers.value = emptyList()
    }

    /**
     * Hosts a Wi-Fi Direct group, offers it to the peer over the existing session link and waits
     * for the peer to connect. Progress and failures are reported only through bulkState.
     */
    fun requestBulkLink(peerIdKeyHex: String) {
        Dbg.i(TAG, "벌크 링크 요청 -> ${peerIdKeyHex.take(8)}")
        if (!bulk.isSupported()) {
            Dbg.w(TAG, "이 기기는 Wi-Fi Direct 미지원")
            _bulkState.value = "이 기기는 Wi-Fi Direct 미지원"; return
        }
        val link = synchronized(links) {
            // Needs a live link with a session to that identity, because LINK_OFFER is sealed and
            // sent through it.
            links.values.firstOrNull { it.session?.peerIdentityKey?.let { key -> Identity.hex(key) } == peerIdKeyHex && it.isLive }
        } ?: run {
            Dbg.w(TAG, "벌크 링크: 상대 세션이 없다")
            _bulkState.value = "상대가 범위 밖"; return
        }
        scope.launch {
            _bulkState.value = "그룹 생성 중..."
            // A null offer means group creation failed, and nothing has been sent to the peer yet.
            val offer = bulk.host(WifiBulkLink.DEFAULT_PORT)
            if (offer == null) {
                Dbg.w(TAG, "Wi-Fi Direct 그룹 생성 실패")
                _bulkState.value = "그룹 생성 실패"; return@launch
            }
            Dbg.i(TAG, "Wi-Fi Direct 그룹 생성됨 ssid=${offer.ssid} host=${offer.host}:${offer.port}")
            _bulkState.value = "상대 접속 대기 (${offer.ssid})"
            // Carries SSID, passphrase, host and port; the peer handles it in its LINK_OFFER
            // branch through joinBulkLink. A peer below version 2 is not sent the offer, and the
            // accept below then waits out its full timeout.
            link.sendFileFrame(FrameType.LINK_OFFER, wireJson.encodeToString(LinkOffer.serializer(),
                LinkOffer(offer.ssid, offer.passphrase, offer.host, offer.port)).toByteArray(Charsets.UTF_8))
            // The blocking accept runs on the IO dispatcher. A null socket releases the group
            // again.
            val sock = withContext(Dispatchers.IO) { openBulkSock() }
            if (sock == null) {
                Dbg.w(TAG, "상대가 Wi-Fi Direct 그룹에 붙지 않았다")
                _bulkState.value = "상대가 붙지 않음"; bulk.release()
            } else {
                // bulkPeer is remembered so closeBulkLink can tell this peer to close its side.
                bulkSocket = sock
                bulkPeer = link
                _bulkState.value = "벌크 링크 연결됨 (${sock.inetAddress?.hostAddress})"
                emit(TransportEvent.Log("벌크 링크 연결됨"))
            }
        }
    }

    /** 벌크 링크 연결을 최대 45초 기다려 받은 소켓을 반환한다. */
    private suspend fun openBulkSock(): Socket? =
        bulk.accept(45000)

    /** 수신 확인 통지를 보낸다. */
    fun sendReceipt(peerIdKeyHex: String, ids: List<String>) {
        // An empty id list sends nothing.
        if (ids.isEmpty()) return
        linkFor(peerIdKeyHex)?.sendFileFrame(FrameType.RECEIPT,
            wireJson.encodeToString(Receipt.serializer(), Receipt(ids)).toByteArray(Charsets.UTF_8))
    }

    /** 메시지 편집 통지를 보낸다. */
    fun sendEdit(peerIdKeyHex: String, id: String, text: String, at: Long): Boolean {
        // Returns false when the peer has no live session link or when sendFileFrame declines, as
        // it does for a peer below version 6. A true result only means the frame was queued.
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.MSG_EDIT,
            wireJson.encodeToString(EditBody.serializer(), EditBody(id, text, at)).toByteArray(Charsets.UTF_8))
    }

    /** 메시지 회수 통지를 보낸다(지운 메시지의 식별자만 싣는다). */
    fun sendRevoke(peerIdKeyHex: String, id: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.MSG_REVOKE,
            wireJson.encodeToString(RevokeBody.serializer(), RevokeBody(id)).toByteArray(Charsets.UTF_8))
    }

    /** 통화 제안을 보낸다. */
    fun sendCallOffer(peerIdKeyHex: String, codecs: List<String>, video: List<String>): Boolean {
        // Needs peer version 3 or higher. The peer's reply arrives later as a CallAnswer event,
        // not as this return value.
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.CALL_OFFER,
            wireJson.encodeToString(CallOfferBody.serializer(),
                CallOfferBody(codecs, video)).toByteArray(Charsets.UTF_8))
    }

    fun sendCallAnswer(peerIdKeyHex: String, codec: String, video: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        val bytes = wireJson.encodeToString(CallAnswerBody.serializer(), CallAnswerBody(codec, video))
            .toByteArray(Charsets.UTF_8)
        return link.sendFileFrame(FrameType.CALL_ANSWER, bytes)
    }

    fun sendCallVideo(peerIdKeyHex: String, jpeg: ByteArray): Boolean {
        val l = linkFor(peerIdKeyHex) ?: return false
        // Frames over 65536 bytes are refused before queueing and counted in videoDropped.
        if (jpeg.size > 65536) {
            videoDropped++
            Dbg.w(TAG, "영상 조각이 상한을 넘어 버림 ${jpeg.size}B")
            return false
        }
        // 큐가 밀려 있으면 쌓지 않고 버린다 (로그는 30개마다 한 번).
        val depth = l.outQueueDepth()
        // Queue depth counts chunks, not frames, so a single large JPEG can fill it. Drops are
        // logged when the running count is 1, 31, 61 and so on, once per 30 drops.
        if (depth > VIDEO_DROP_QUEUE) {
            videoDropped++
            if (videoDropped % 30 == 1) {
                Dbg.i(TAG, "영상 조각 버림 (큐 $depth, 누계 $videoDropped)")
            }
            return false
        }
        return l.sendFileFrame(FrameType.CALL_VIDEO, jpeg)
    }

    /**
     * The empty body is still sealed by sendFileFrame; the peer answers with YOU_ARE.
     */
    fun askWhereAmI(peerIdKeyHex: String): Boolean =
        linkFor(peerIdKeyHex)?.sendFileFrame(FrameType.WHERE_AM_I, ByteArray(0)) == true

    fun askWhereAmIAll() {
        // Collects the identity keys of every link with a session, live or not, and asks each
        // distinct peer once. askWhereAmI itself returns false for peers without a live link.
        val keys = synchronized(links) {
            links.values.mapNotNull { it.session?.let { s -> Identity.hex(s.peerIdentityKey) } }
        }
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
        // Audio is dropped rather than queued behind a backlog of more than CALL_QUEUE_MAX chunks.
        if (l.outQueueDepth() > CALL_QUEUE_MAX) return false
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
        // Applies the same backlog rule as audio, with a fixed limit of 24 chunks.
        if (l.outQueueDepth() > 24) return false
        val bytes = wireJson.encodeToString(ViewSync.serializer(), ViewSync(s, ox, oy, page, posMs, playing))
            .toByteArray(Charsets.UTF_8)
        return l.sendFileFrame(FrameType.VIEW_SYNC, bytes)
    }

    fun sendRelay(peerIdKeyHex: String, json: String): Boolean {
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.RELAY, json.toByteArray(Charsets.UTF_8))
    }

    /**
     * Lists identity keys of live links that have a session. distinct removes repeats when one
     * peer has several links.
     */
    fun connectedPeerKeys(): List<String> = synchronized(links) {
        links.values.mapNotNull { l ->
            if (l.isLive) l.session?.peerIdentityKey?.let { Identity.hex(it) } else null
        }.distinct()
    }

    /**
     * Returns the relay key only when it is exactly 32 bytes long; the link holding it need not be
     * live.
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
        link.sendFileFrame(FrameType.TYPING, bytes)
    }

    /**
     * Picks the first live session link in map insertion order, so with several links to one peer
     * the earliest stored one is used. send ranks its candidates instead.
     */
    private fun linkFor(peerIdKeyHex: String): PeerLink? = synchronized(links) {
        links.values.firstOrNull {
            it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive
        }
    }

    /**
     * True when the chosen link runs over a socket, either LAN or relay, rather than BLE.
     */
    fun linkCarriesVideo(peerIdKeyHex: String): Boolean =
        linkFor(peerIdKeyHex)?.hasSocket() == true

    /**
     * Also releases the group and clears bulkState. The LINK_CLOSE handler clears bulkPeer before
     * calling this, so a close that came from the peer is not echoed back.
     */
    fun closeBulkLink() {
        // 상대에게도 벌크 링크를 닫는다고 알린다 (상대가 먼저 닫았으면 bulkPeer 는 비어 있다)
        bulkPeer?.sendFileFrame(FrameType.LINK_CLOSE, ByteArray(0)); bulkPeer = null
        runCatching { bulkSocket?.close() }
        bulkSocket = null
        bulk.release()
        _bulkState.value = null
    }

    /**
     * File IDs with a send in progress. sendFile adds an ID and the coroutine's finally removes
     * it, so each file ID has at most one stream.
     */
    internal val sendingFiles: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Runs its checks synchronously and emits FileFailed with file ID - for each refusal, then
     * streams the file in a FileSendTask coroutine.
     */
    fun sendFile(peerIdKeyHex: String, file: File, displayName: String, mime: String, fileId: String): Boolean {
        val link = synchronized(links) {
            links.values.firstOrNull {
                it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive
            }
        }
        if (link == null) {
            Log.w(TAG, "sendFile: 살아있는 링크 없음 peer=" + peerIdKeyHex.take(8))
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "상대가 범위 밖"))
            return false
        }
        if (!file.exists()) {
            Log.w(TAG, "sendFile: 파일 없음 " + file.absolutePath)
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "파일 없음"))
            return false
        }
        if (!file.canRead()) {
            Log.w(TAG, "sendFile: 읽기 권한 없음 " + file.absolutePath)
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "파일을 읽을 수 없음"))
            return false
        }
        val size = file.length()
        // Uses the same size rule the receiver applies to FILE_OFFER, so a file refused here would
        // also be refused there.
        if (!IncomingFile.isAcceptable(size)) {
            Log.w(TAG, "sendFile: 크기 부적합 $size")
            emit(TransportEvent.FileFailed(peerIdKeyHex, "-", "크기 부적합 (${size}B)"))
            return false
        }
        // The checks above run on the caller's thread; after launch, true only means streaming was
        // started, not that the file arrived.
        // The node flushes a pending file again on every progress update; one stream per file id.
        if (!sendingFiles.add(fileId)) return true
        scope.launch {
            try { FileSendTask(fileId, displayName, size, mime, this@BleTransport, peerIdKeyHex, link, file).execute() }
            finally { sendingFiles.remove(fileId) }
        }
        return true
    }

    /**
     * Tries every live session link to the peer in turn until one queues the message.
     */
    fun send(peerIdKeyHex: String, plaintext: ByteArray): Boolean {
        // Links are ordered by LastWriteOkDescending and then stably re-sorted by hasSocket.
        // Socket links come first and keep their earlier order among themselves.
        val candidates = synchronized(links) {
            links.values
                .filter { it.session?.peerIdentityKey?.let { k -> Identity.hex(k) } == peerIdKeyHex && it.isLive }
                .sortedWith(LastWriteOkDescending())
                .sortedByDescending { it.hasSocket() }
        }
        // any stops at the first link whose sendSealed returns true.
        if (candidates.isEmpty()) {
            Log.w(TAG, "send: 살아있는 링크 없음 peer=" + peerIdKeyHex.take(8))
            return false
        }
        // 첫 번째로 봉인 송신에 성공한 링크에서 멈춘다.
        return candidates.any { it.sendSealed(plaintext) }
    }

    /**
     * Leaves out the device name and TX power, so the advertisement carries only the service UUID
     * and the 4-byte ephemeral ID.
     */
    private fun buildAdvertiseData(): AdvertiseData =
        AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(BBATA_SERVICE_UUID))
            .addManufacturerData(MANUFACTURER_ID, ephId)
            .build()

    private fun startAdvertising() {
        val adp = adapter ?: return
        val adv = adp.bluetoothLeAdvertiser ?: return
        val data = buildAdvertiseData()
        if (extendedSupported) {
            // Uses the advertising-set API in legacy mode, connectable and scannable. The profile
            // interval in ms times 8/5 gives 0.625 ms units, so 1000 ms becomes 1600 units, and it
            // is clamped to at least 160 units, i.e. 100 ms.
            val p = AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(true)
                .setScannable(true)
                // 프로파일 간격(ms)을 0.625ms 단위로 변환
                .setInterval((_profile.value.advIntervalMs * 8 / 5).coerceIn(160, 16777215))
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
                .build()
            // If the set API throws, the legacy API is tried with the same data.
            try { adv.startAdvertisingSet(p, data, null, null, null, advSetCb) } catch (t: Throwable) {
                emit(TransportEvent.Log("광고셋 예외, 레거시 API 로 폴백: ${t.message}"))
                startLegacyAdvertising(adv, data)
            }
        } else {
            startLegacyAdvertising(adv, data)
        }
    }

    /**
     * The legacy settings take no interval. The emergency profile maps to balanced mode and every
     * other profile to low-power mode.
     */
    private fun startLegacyAdvertising(adv: BluetoothLeAdvertiser, data: AdvertiseData) {
        val s = AdvertiseSettings.Builder()
            .setAdvertiseMode(if (_profile.value.isEmergency) AdvertiseSettings.ADVERTISE_MODE_BALANCED else AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()
        try { adv.startAdvertising(s, data, legacyAdvCb) } catch (t: Throwable) {
            emit(TransportEvent.Log("레거시광고 예외: ${t.message}"))
        }
    }

    private fun stopAdvertising() {
        val adv = adapter?.bluetoothLeAdvertiser ?: return
        // Both stops are attempted because either API may have been used, and errors from each are
        // ignored.
        try { if (advSet != null) adv.stopAdvertisingSet(advSetCb) } catch (_: Throwable) {}
        try { adv.stopAdvertising(legacyAdvCb) } catch (_: Throwable) {}
        advSet = null
    }

    /**
     * Advertising must restart for the new ID to be sent, since buildAdvertiseData reads ephId
     * only when advertising starts.
     */
    private fun rotateEphemeralId() {
        ephId = randomEph()
        stopAdvertising()
        startAdvertising()
    }

    /**
     * Filters on the service UUID, so only this service's advertisements reach onSeen. With
     * extended support it also accepts non-legacy advertisements on all PHYs.
     */
    private fun startScan() {
        if (scanning) return
        val adp = adapter ?: return
        val sc = adp.bluetoothLeScanner ?: return
        val sb = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        if (extendedSupported) {
            sb.setLegacy(false)
            sb.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
        }
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BBATA_SERVICE_UUID)).build())
        try {
            sc.startScan(filters, sb.build(), scanCb)
            scanning = true
        } catch (t: Throwable) { emit(TransportEvent.Log("스캔 시작 예외: ${t.message}")) }
    }

    private fun stopScan() {
        if (!scanning) return
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Throwable) {}
        scanning = false
    }

    private fun onSeen(dev: BluetoothDevice, eph: ByteArray?, rssi: Int) {
        val now = System.currentTimeMillis()
        // Missing manufacturer data is recorded as ?. That value never matches a session's ID
        // below, and it makes maybeConnect skip the device.
        val ephHex = eph?.let { Identity.hex(it) } ?: "?"
        // 같은 임시 ID 로 이미 세션이 열린 링크가 있으면 RSSI 와 시각만 갱신
        val known = synchronized(links) { links.values.firstOrNull { it.session?.peerEphId == ephHex && ephHex != "?" } }
        if (known != null) {
            update(known.address) { it.copy(rssi = rssi, lastSeen = now) }
            return
        }
        // Unknown devices are added or refreshed by BLE address under peersLock and are then
        // considered for a connection.
        synchronized(peersLock) {
            val cur = _peers.value
            val existing = cur.firstOrNull { it.address == dev.address }
            _peers.value = if (existing == null) {
                cur + Peer(ephId = ephHex, address = dev.address, rssi = rssi, lastSeen = now)
            } else {
                cur.map { if (it.address == dev.address) it.copy(ephId = ephHex, rssi = rssi, lastSeen = now) else it }
            }
        }
        maybeConnect(dev, eph)
    }

    private fun maybeConnect(dev: BluetoothDevice, theirEph: ByteArray?) {
        // Skips addresses that already have a link, and stops once the profile's link cap is
        // reached.
        if (synchronized(links) { links.containsKey(dev.address) }) return
        val cap = _profile.value.maxLinks
        if (synchronized(links) { links.size } >= cap) return
        // 임시 ID 가 작은 쪽만 클라이언트로 연결을 시작
        val mine = Identity.hex(ephId); val theirs = theirEph?.let { Identity.hex(it) } ?: return
        if (mine.compareTo(theirs) >= 0) return
        // The link is stored before connectGatt, so callbacks for this address find it.
        update(dev.address) { it.copy(state = PeerState.CONNECTING) }
        val l = PeerLink(address = dev.address, initiator = true)
        synchronized(links) { links[dev.address] = l }
        l.connectAsClient(dev)
    }

    /**
     * Keeps peers seen within PEER_TTL_MS or still holding a link. The list is replaced only when
     * something was removed.
     */
    private fun pruneStalePeers() {
        val cutoff = System.currentTimeMillis() - PEER_TTL_MS
        synchronized(peersLock) {
            val cur = _peers.value
            val filtered = cur.filter { p -> p.lastSeen > cutoff || synchronized(links) { links.containsKey(p.address) } }
            if (filtered.size != cur.size) _peers.value = filtered
        }
    }

    /**
     * A failure to open returns with gattServer still null, which the main loop sees and retries
     * on its next pass.
     */
    private fun startGattServer() {
        val srv = try { btManager?.openGattServer(ctx, serverCb) } catch (_: Throwable) { null }
        if (srv == null) { emit(TransportEvent.Log("GATT 서버 열기 실패 - 같은 와이파이 연결은 계속됩니다")); return }
        gattServer = srv
        val svc = BluetoothGattService(BBATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(BBATA_TX_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val rx = BluetoothGattCharacteristic(BBATA_RX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        svc.addCharacteristic(tx); svc.addCharacteristic(rx)
        // Kept so server-side links can notify through it.
        txChar = tx
        try { srv.addService(svc) } catch (t: Throwable) { emit(TransportEvent.Log("GATT 서비스 등록 실패: ${t.message}")) }
    }

    private fun onLanAccepted(sock: Socket) {
        // The address includes the remote port, so each accepted connection gets its own key, for
        // example lan:h:40123.
        val remote = sock.inetAddress ?: return
        val host = remote.hostAddress ?: return
        val addr = "lan:$host:${sock.port}"
        // Refuses another connection from a host that already has a live session link, whichever
        // side dialed it.
        if (synchronized(links) { links.containsKey(addr) } || hasLiveLanLinkToHost(host)) {
            try { sock.close() } catch (_: Throwable) {}
            return // 이 호스트에 살아 있는 링크가 이미 있음
        }
        // As a non-initiator, this side waits for the peer's HELLO instead of sending one in
        // attachSocket.
        val l = PeerLink(address = addr, initiator = false)
        synchronized(links) { links[addr] = l }
        l.attachSocket(sock)
        Dbg.i(TAG, "LAN 연결 수신 $addr"); emit(TransportEvent.Log("LAN 연결 수신: $host"))
    }

    private fun hasLiveLanLinkToHost(host: String): Boolean =
        synchronized(links) {
            links.any { (a, l) -> a.startsWith("lan:$host:") && l.isLive && l.session != null }
        }

    /** Remembers the endpoint of a peer: the one we dialed, else the LAN port it told us. */
    private fun rememberEndpoint(address: String, s: Session) {
        // Prefers the host and port this side dialed. Otherwise it uses the accepted socket's host
        // with the listen port the peer sent in its Hello: an accepted lan:h:40123 with
        // peerLanPort 7000 stores h and 7000, not 40123.
        val peer = Identity.hex(s.peerIdentityKey)
        val dialed = lanTargets[address]
        val accepted = if (s.peerLanPort > 0 && address.startsWith("lan:"))
            hostOf(address)?.let { it to s.peerLanPort } else null
        val target = dialed ?: accepted ?: return
        runCatching {
            prefs.setLastEndpoint(peer, target.first, target.second)
            val origin = if (dialed != null) " (내가 걸었음)" else " (상대가 알려줌)"
            Dbg.i(TAG, "주소 기억 ${peer.take(8)} -> ${target.first}:${target.second}$origin")
        }
    }

    /**
     * Strips lan: and cuts at the last colon, so lan:h:40123 gives h. Without a port, lan:h gives
     * null.
     */
    private fun hostOf(address: String): String? {
        val rest = address.removePrefix("lan:")
        val i = rest.lastIndexOf(':')
        return if (i > 0) rest.substring(0, i) else null
    }

    /**
     * On Wi-Fi, dials the endpoints remembered from earlier sessions ourselves,
     * without waiting for the other side to find us.
     */
    private fun dialRemembered() {
        // Runs only on Wi-Fi. An identical host and port remembered for several peers is dialed
        // once.
        if (!lan.onWifi()) return
        val remembered = runCatching { prefs.allLastEndpoints() }.getOrDefault(emptyMap())
        if (remembered.isEmpty()) return
        Dbg.i(TAG, "기억해 둔 주소 ${remembered.size}곳에 먼저 걸어본다")
        remembered.values.distinct().forEach { (peerAddr, peerPort) ->
            onLanDial(peerAddr, peerPort)
        }
    }

    private fun onLanDial(host: String, port: Int) {
        // In-flight dials are deduplicated by host, and any existing link to the host, on any
        // port, skips the dial.
        val address = "lan:$host:$port"
        val alreadyLinked = synchronized(links) { links.keys.any { it.startsWith("lan:$host:") } }
        if (alreadyLinked || !lanDialing.add(host)) return
        // Recorded before dialing, so rememberEndpoint and the redial in dropLink know this side
        // dialed.
        lanTargets[address] = host to port
        scope.launch(Dispatchers.IO) {
            try {
                if (!running.get()) return@launch
                val sock = LanDiscovery.dial(host, port)
                if (sock == null) {
                    emit(TransportEvent.Log("LAN 연결 실패: $host"))
                    return@launch
                }
                // Checks the exact address again after the blocking dial; a link stored under it
                // in the meantime wins, and this socket is closed.
                if (synchronized(links) { links.containsKey(address) }) {
                    runCatching { sock.close() }
                    return@launch
                }
                // Initiator, so attachSocket sends HELLO first.
                val link = PeerLink(address, true)
                synchronized(links) { links[address] = link }
                link.attachSocket(sock)
                Dbg.i(TAG, "LAN 다이얼 성공 $address")
                emit(TransportEvent.Log("LAN 연결: $host"))
            } finally { lanDialing.remove(host) }
        }
    }

    /** Re-detects the power profile and reapplies the advertising policy.
     *  No-op when nothing changed. */
    private fun updateProfile() {
        // Advertising is restarted with the new profile's settings only when Bluetooth is on and
        // no link exists; otherwise the old settings stay until the next restart.
        val p = PowerProfile.detect(ctx)
        if (p == _profile.value) return
        _profile.value = p
        emit(TransportEvent.Log("전력 프로파일: ${p.label}"))
        // Advertise mode follows the profile too.
        if (adapter?.isEnabled == true && synchronized(links) { links.isEmpty() }) {
            stopAdvertising(); startAdvertising()
        }
    }

    /** Bluetooth is on and, from Android 12 on, all three BLE permissions are granted. */
    private fun bleUsable(): Boolean {
        if (adapter?.isEnabled != true) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return AppPermissions.granted(ctx, "android.permission.BLUETOOTH_CONNECT") &&
            AppPermissions.granted(ctx, "android.permission.BLUETOOTH_ADVERTISE") &&
            AppPermissions.granted(ctx, "android.permission.BLUETOOTH_SCAN")
    }

    fun hasInternet(): Boolean = PowerProfile.hasInternet(ctx)

    /**
     * Opens a link to a peer through the internet relay, at the rendezvous slot both
     * sides derive from their static X25519 keys.
     */
    fun dialRelay(
        theirIdentity: ByteArray,
        theirStaticPublic: ByteArray,
        host: String = RelayDial.DEFAULT_HOST,
        port: Int = RelayDial.DEFAULT_PORT,
    ) {
        // Skips when stopped, when a live session link to this identity already exists, or when
        // the static key is not 32 bytes.
        if (!running.get()) return
        val idHex = Identity.hex(theirIdentity)
        if (linkFor(idHex) != null) return
        if (theirStaticPublic.size != 32) return
        // A null slot aborts. The link address is net: plus the first 16 hex characters of the
        // slot.
        val slot = Rendezvous.pairSlot(identity.staticX25519Private, theirStaticPublic) ?: return
        val slotHex = Rendezvous.hex(slot)
        val address = "net:" + slotHex.take(16)
        if (synchronized(links) { links.containsKey(address) }) return
        // relayDialing allows one dial per address. Copies of the keys are stored so dropLink can
        // redial later.
        if (!relayDialing.add(address)) return
        relayDialArgs[address] = RelayTarget(theirIdentity.copyOf(), theirStaticPublic.copyOf(), host, port)
        scope.launch(Dispatchers.IO) {
            try {
                if (!running.get()) return@launch
                // Every socket the dial opens is parked while the dial runs, so stop can close it.
                // The finally unparks them whether the dial succeeded, returned null or threw.
                val tried = Collections.synchronizedList(ArrayList<Socket>())
                val sock = try {
                    RelayDial.dial(slotHex, host, port) {
                        parkedRelay.add(it)
                        tried.add(it)
                    }
                } finally {
                    synchronized(tried) { tried.toList() }.forEach { parkedRelay.remove(it) }
                } ?: return@launch
                // The socket is kept only if the transport is still running and no link to this
                // peer or address appeared during the dial; otherwise it is closed.
                if (running.get() && linkFor(idHex) == null &&
                    !synchronized(links) { links.containsKey(address) }
                ) {
                    // The link role follows the identity keys.
                    val iStart = Rendezvous.iAmInitiator(identity.publicKey, theirIdentity)
                    // The role comes from Rendezvous.iAmInitiator over both identity keys, and the
                    // initiator sends HELLO in attachSocket.
                    val link = PeerLink(address, iStart)
                    synchronized(links) { links[address] = link }
                    link.attachSocket(sock)
                    Dbg.i(TAG, "중계 링크 $address 개시자=$iStart 상대=${idHex.take(8)}")
                    emit(TransportEvent.Log("인터넷으로 이어졌습니다 - 인사 중"))
                } else {
                    runCatching { sock.close() }
                }
            } finally { relayDialing.remove(address) }
        }
    }

    /** Whether a live LAN link other than [except] already carries the peer [idHex]. */
    private fun hasLiveLanLink(idHex: String, except: String): Boolean = synchronized(links) {
        links.entries.any { (addr, l) ->
            addr != except && addr.startsWith("lan:") && l.isLive &&
                l.session?.peerIdentityKey?.let { Identity.hex(it) } == idHex
        }
    }

    /**
     * Removes and closes the link at an address, then decides whether to reconnect. Example for
     * BLE: a client link without a session waits 2000 ms after its first failure, 4000 ms after
     * the second and 8000 ms after the third, and the fourth gives up.
     */
    internal fun dropLink(address: String, reason: String = "-") {
        val now = System.currentTimeMillis()
        val last = recentDrops[address] ?: 0L
        // 같은 주소의 연속 끊김은 1초 안에 한 번만 처리
        if (now - last < 1000L) return
        // The time is recorded before anything else, so a second call for the same address within
        // 1000 ms returns at once.
        recentDrops[address] = now
        // Removal under the lock means only the caller that actually removed the link goes on to
        // close it.
        val link = synchronized(links) { links.remove(address) }
        val wasInitiator = link?.initiator == true
        val peerKey = link?.session?.peerIdentityKey
        // Emitted only when the dropped link had a session and a call is marked active.
        if (callActive && peerKey != null) {
            emit(TransportEvent.CallDropped(Identity.hex(peerKey)))
        }
        val hadSession = link?.session != null
        link?.close()
        // The peer entry stays listed as discovered; pruneStalePeers removes it later once it is
        // no longer seen.
        update(address) { it.copy(state = PeerState.DISCOVERED) }
        Dbg.i(TAG, "링크 끊김 addr=$address initiator=$wasInitiator session=$hadSession 사유=$reason")
        // Relay links redial after RELAY_REDIAL_MS only if they had reached a session. A relay
        // link that never handshook forgets its dial arguments and stays down.
        if (address.startsWith("net:")) {
            val t = relayDialArgs[address]
            if (t != null && hadSession) {
                scope.launch {
                    delay(RELAY_REDIAL_MS)
                    if (!running.get()) return@launch
                    if (synchronized(links) { links.containsKey(address) }) return@launch
                    Dbg.i(TAG, "중계 곧바로 다시 걸기 $address")
                    dialRelay(t.identity, t.staticPublic, t.host, t.port)
                }
                return
            }
            relayDialArgs.remove(address)
            return
        }
        // A link the other side opened is not redialed from here; only its LAN dial target is
        // forgotten.
        if (!wasInitiator) {
            if (address.startsWith("lan:")) {
                lanTargets.remove(address)
            }
            return
        }
        // A LAN dial that never reached a session is not retried.
        if (address.startsWith("lan:") && !hadSession) {
            lanTargets.remove(address)
            return
        }
        if (address.startsWith("lan:")) {
            // After a session, the host is forgotten in LanDiscovery, and the remembered target is
            // redialed after 3 s unless a link to that address exists by then.
            if (hadSession) {
                lan.forget(address.removePrefix("lan:").substringBefore(':'))
            }
            val t = lanTargets[address] ?: return
            scope.launch {
                delay(3000L)
                if (!running.get()) return@launch
                if (synchronized(links) { links.containsKey(address) }) return@launch
                onLanDial(t.first, t.second)
            }
            return
        }
        if (address.startsWith("net:")) {
            val t = relayDialArgs[address]
            if (t != null && hadSession) {
                scope.launch {
                    delay(RELAY_REDIAL_MS)
                    if (!running.get()) return@launch
                    if (synchronized(links) { links.containsKey(address) }) return@launch
                    Dbg.i(TAG, "중계 곧바로 다시 걸기 $address")
                    dialRelay(t.identity, t.staticPublic, t.host, t.port)
                }
                return
            }
            relayDialArgs.remove(address)
            return
        }
        // A session resets the failure count; a link that never reached a session adds one to it.
        val fails = if (hadSession) {
            connectFails.remove(address)
            0
        } else {
            connectFails.merge(address, 1) { a, b -> a + b } ?: 1
        }
        if (fails >= MAX_CONNECT_FAILS) {
            Log.i(TAG, "연결 포기 addr=$address (연속 실패 $fails)")
            connectFails.remove(address)
            // Only entries at the address without an identity key are removed, so peers known from
            // a session stay listed.
            synchronized(peersLock) {
                _peers.value = _peers.value.filterNot { it.address == address && it.identityKey == null }
            }
            return
        }
        // 실패할수록 재연결 간격을 두 배로, 최대 16초
        val backoff = (2000L shl (fails - 1).coerceAtLeast(0)).coerceAtMost(RECONNECT_MAX_MS)
        // The delay is 2000 ms shifted left by fails minus 1, giving 2000, 4000 and 8000 ms, and
        // never more than RECONNECT_MAX_MS. The redial is skipped if the transport stopped or the
        // address was linked again.
        scope.launch {
            delay(backoff)
            if (!running.get()) return@launch
            if (synchronized(links) { links.containsKey(address) }) return@launch
            Dbg.i(TAG, "다시 연결 addr=$address (실패 $fails)")
            connect(address)
        }
    }

    /** 주소의 기기에 다시 연결을 시도한다. 기다림과 링크 확인은 부르는 쪽([dropLink])이 한다. */
    @SuppressLint("MissingPermission")
    private fun connect(address: String) {
        // An address the adapter rejects returns here through runCatching. The current profile's
        // link cap also applies.
        val dev = runCatching { adapter?.getRemoteDevice(address) }.getOrNull() ?: return
        if (synchronized(links) { links.size } >= _profile.value.maxLinks) return
        update(address) { it.copy(state = PeerState.CONNECTING) }
        val l = PeerLink(address, true)
        synchronized(links) { links[address] = l }
        l.connectAsClient(dev)
    }

    /** 핸드셰이크가 12초 안에 끝나지 않으면 링크를 끊는다. */
    private suspend fun handshakeTimeout(link: PeerLink) {
        // Started from each PeerLink's init.
        delay(HANDSHAKE_TIMEOUT_MS)
        if (link.session != null) return
        // The identity comparison keeps a late timeout from dropping a newer link stored under the
        // same address.
        val still = synchronized(links) { links[link.address] } === link
        if (still) {
            Dbg.w(TAG, "핸드셰이크 시간초과 addr=${link.address}")
            dropLink(link.address, "핸드셰이크시간초과")
        }
    }

    /** LinkOffer를 받아 상대 그룹에 참가한다. */
    private suspend fun joinBulkLink(offer: LinkOffer, link: PeerLink) {
        // Joins the peer's group with the offered credentials. On success it keeps the socket and
        // link and answers LINK_READY; on failure only bulkState changes.
        _bulkState.value = "상대 그룹에 접속 중..."
        val sock = bulk.join(
            BulkOffer(offer.ssid, offer.pass, offer.host, offer.port)
        )
        if (sock == null) {
            _bulkState.value = "접속 실패"
        } else {
            bulkSocket = sock
            bulkPeer = link
            _bulkState.value = "벌크 링크 연결됨"
            link.sendFileFrame(FrameType.LINK_READY, ByteArray(0))
            emit(TransportEvent.Log("벌크 링크 연결됨"))
        }
    }

    /**
     * Finds the existing entry by address, else by the session's ephemeral ID, and builds a READY
     * entry from the session. Every older entry sharing the address, identity key or ephemeral ID
     * is replaced by it, so a BLE entry and a LAN entry for one identity collapse into one.
     */
    private fun mergePeerOnSession(address: String, s: Session): Peer = synchronized(peersLock) {
        val idHex = Identity.hex(s.peerIdentityKey)
        val now = System.currentTimeMillis()
        val all = _peers.value
        val base = all.firstOrNull { it.address == address }
            ?: all.firstOrNull { s.peerEphId.isNotEmpty() && it.ephId == s.peerEphId }
        val peer = base ?: Peer(s.peerEphId, address, lastSeen = now)
        // An empty ephemeral ID in the session keeps the previous entry's ID, or - when there is
        // none.
        val peerEphId = if (s.peerEphId.isNotEmpty()) s.peerEphId else base?.ephId ?: "-"
        val resolved = peer.copy(
            ephId = peerEphId,
            address = address,
            name = s.peerName,
            identityKey = s.peerIdentityKey,
            lastSeen = now,
            state = PeerState.READY,
            links = s.peerLinks,
        )
        // 같은 주소, 같은 신원 키, 같은 임시 ID의 이전 항목은 합친다
        val others = all.filterNot {
            it.address == address || it.idKeyHex == idHex ||
                (s.peerEphId.isNotEmpty() && it.ephId == s.peerEphId)
        }
        _peers.value = others + resolved
        resolved
    }

    /**
     * Applies f only to entries at this address; nothing changes when no entry has it.
     */
    internal fun update(address: String, f: (Peer) -> Peer) = synchronized(peersLock) {
        _peers.value = _peers.value.map { if (it.address == address) f(it) else it }
    }

    /**
     * Each event is emitted in its own coroutine, so callers on Bluetooth or socket threads never
     * suspend.
     */
    internal fun emit(e: TransportEvent) {
        scope.launch { _events.emit(e) }
    }

    /**
     * Gives the minimum peer protocol version for each frame type sent through sendFileFrame;
     * unlisted types need version 1. For example, CALL_VIDEO to a peer reporting version 7 is
     * skipped and returns false.
     */
    private fun minVersionFor(type: FrameType): Int = when (type) {
        FrameType.RECEIPT,
        FrameType.TYPING,
        FrameType.LINK_OFFER,
        FrameType.LINK_READY,
        FrameType.LINK_CLOSE -> 2
        FrameType.CALL_OFFER,
        FrameType.CALL_ANSWER,
        FrameType.CALL_END,
        FrameType.CALL_AUDIO -> 3
        FrameType.VIEW_START,
        FrameType.VIEW_SYNC,
        FrameType.VIEW_END -> 4
        FrameType.RELAY -> 5
        FrameType.MSG_EDIT,
        FrameType.MSG_REVOKE -> 6
        FrameType.CALL_VIDEO -> 8
        FrameType.WHERE_AM_I,
        FrameType.YOU_ARE -> 9
        else -> 1
    }

    // ======================================================================
    // PeerLink
    // ======================================================================

    /** 한 상대와의 링크 하나 (BLE GATT 클라이언트/서버 또는 LAN 소켓). */
    inner class PeerLink(
        val address: String,
        val initiator: Boolean,
    ) {
        /**
         * Set once by openSession and cleared by close. Every frame handler except HELLO,
         * HELLO_ACK, PING and PONG needs it.
         */
        var session: Session? = null
            private set
        /**
         * Starts at 23, the default BLE ATT MTU, which gives 20-byte chunks; onMtuChanged or
         * attachSocket raises it.
         */
        var mtu = 23
        /**
         * Set by connectAsClient. Together with clientRxChar it makes a client link live.
         */
        private var gatt: BluetoothGatt? = null          // 클라이언트 쪽 GATT
        internal var clientRxChar: BluetoothGattCharacteristic? = null // 클라이언트 쪽 RX 특성
        /**
         * Set by attachServerSide. With txChar and gattServer present it makes a server link live.
         */
        private var serverDevice: BluetoothDevice? = null // 서버가 본 상대 디바이스
        private var sock: Socket? = null                 // TCP 소켓(lan:/net: 주소일 때)
        internal var sockOut: OutputStream? = null
        private var readThread: Thread? = null
        /**
         * The ephemeral private key from this side's Hello. openSession needs it, so a session
         * cannot open before this side has created its Hello.
         */
        private var ephPrivate: ByteArray? = null
        /**
         * Limits sendHello to one Hello per link.
         */
        private var helloSent = false
        /**
         * Holds partial frames between chunks; close resets it.
         */
        private val reassembler = Wire.Reassembler()
        // 아웃바운드 링크용 GATT 클라이언트 콜백
        private val clientCb = PeerLinkClientCallback(this@BleTransport, this)
        /**
         * Chunks waiting to go out, guarded by the queue's own monitor. Only the head chunk is in
         * flight at any time.
         */
        val outQueue = ArrayDeque<ByteArray>() // 보내려고 대기 중인 청크들
        /**
         * True while one chunk is being written. pump sends nothing more until onWriteComplete
         * clears it or a failed BLE write resets it.
         */
        var writing = false              // 청크 하나가 전송 중인지
        fun hasSocket() = sock != null

        /** 내가 이 피어에 최근에 성공적으로 전송한 시각(쓰기/indicate ok). */
        @Volatile var lastWriteOkMs: Long = 0
        val isLan get() = address.startsWith("lan:")
        /** TCP(lan: 또는 net: 주소) 전송 여부. */
        val isTcp get() = address.startsWith("lan:") || address.startsWith("net:")
        /**
         * A link is live with an open, connected socket, with a GATT client whose RX
         * characteristic was found, or with a server-side device while the local GATT server and
         * TX characteristic exist.
         */
        val isLive: Boolean get() = sock?.let { it.isConnected && !it.isClosed } == true || (gatt != null && clientRxChar != null) ||
                (serverDevice != null && txChar != null && gattServer != null)

        // 1초 윈도당 프레임 수 상한 (TCP 는 상한이 높다)
        private var windowStart = 0L
        private var framesInWindow = 0
        /**
         * Counts incoming chunks per window: at most 1000 for socket links and 250 for BLE. For
         * example, the 251st BLE chunk within one second makes onChunk drop the link.
         */
        private fun rateOk(): Boolean {
            val now = System.currentTimeMillis()
            if (now - windowStart > 1000) { windowStart = now; framesInWindow = 0 }
            val cap = if (isTcp) 1000 else 250
            framesInWindow++
            return framesInWindow <= cap
        }

        init {
            // 링크가 살아 있는 동안 전송 창을 주기적으로 초기화
            scope.launch {
                // Also resets the window every second while this instance is still the map's link
                // for its address. The loop ends once the link is replaced or removed.
                while (running.get()) {
                    delay(1000L)
                    if (synchronized(links) { links[address] } !== this@PeerLink) break
                    framesInWindow = 0
                    windowStart = System.currentTimeMillis()
                }
            }
            // 링크가 생기면 핸드셰이크 시한을 건다
            scope.launch { handshakeTimeout(this@PeerLink) }
        }

        fun connectAsClient(dev: BluetoothDevice) {
            // autoConnect is false, so a direct connection is requested; PeerLinkClientCallback
            // receives the results.
            gatt = dev.connectGatt(ctx, false, clientCb, BluetoothDevice.TRANSPORT_LE)
        }

        /** 맺은 TCP 소켓을 데이터 링크로 장착하고 읽기 루프를 시작한다. */
        fun attachSocket(s: Socket) {
            // Setting mtu to 16387 makes chunkSizeFor give 16384-byte chunks on this socket.
            sock = s
            mtu = 16387
            try { sockOut = s.getOutputStream() } catch (_: Throwable) {}
            // A daemon thread reads up to 64 KiB at a time and hands a copy of exactly the bytes
            // read to onChunk. EOF or any read exception ends the loop and drops the link with
            // that reason.
            val thread = Thread({
                val buf = ByteArray(65536)
                val input = runCatching { s.getInputStream() }.getOrNull()
                var reason = "EOF"
                while (input != null && !s.isClosed) {
                    val r = runCatching { input.read(buf) }
                    val ex = r.exceptionOrNull()
                    val n = if (ex == null) r.getOrThrow() else { reason = "예외: ${ex.javaClass.simpleName} ${ex.message}"; -1 }
                    if (n <= 0) {
                        if (n == -1 && r.isSuccess) reason = "상대가 닫음(EOF)"
                        break
                    }
                    onChunk(buf.copyOf(n))
                }
                Dbg.i(TAG,"LAN 읽기 종료 addr=$address 사유=$reason")
                dropLink(address, "읽기종료:$reason")
            }, "bbata-lan-rx").apply { isDaemon = true }
            thread.start(); readThread = thread
            if (initiator) sendHello()   // TCP 클라이언트가 hello 선공
        }

        fun attachServerSide(dev: BluetoothDevice) { serverDevice = dev }
        // 상대가 알림을 켰으니 이 링크에 쌓인 것을 보내기 시작한다
        fun onServerNotifyEnabled() { pump() }

        fun sendHello() {
            if (helloSent) return
            helloSent = true
            // Builds this side's Hello with the advertised capabilities, the current ephemeral ID
            // and the LAN listen port, and keeps the private key for openSession.
            val (hello, priv) = Session.createHello(identity, LinkCapabilities.of(ctx).advertised(), Identity.hex(ephId), lan.listenPort())
            ephPrivate = priv
            // Hello를 JSON으로 직렬화해 UTF-8 바이트로 enqueueFrame에 전달
            val payload = wireJson.encodeToString(Hello.serializer(), hello).toByteArray(Charsets.UTF_8)
            enqueueFrame(FrameType.HELLO, payload)
        }

        /** 들어온 바이트를 프레임으로 복원하고 처리한다(레이트 가드 포함). */
        fun onChunk(chunk: ByteArray) {
            Log.i(TAG, "recv ${chunk.size}B addr=$address")
            // The rate check runs before reassembly, so a flood is cut off even when its bytes
            // never form a frame.
            if (!rateOk()) {
                Dbg.w(TAG,"레이트 리밋 초과 addr=$address")
                emit(TransportEvent.Log("레이트 리밋 초과 -> 연결 해제"))
                dropLink(address, "레이트리밋"); return
            }
            // Any reassembly error is treated as a broken stream and drops the link. Frames from a
            // chunk whose feed threw are not handled.
            runCatching { reassembler.feed(chunk) }
                .onSuccess { frames -> for ((ft, p) in frames) handleFrame(ft, p) }
                .onFailure {
                    Dbg.w(TAG,"프레임 오류 addr=$address ${it.message}")
                    emit(TransportEvent.Log("프레임 오류: ${it.message}")); dropLink(address, "프레임오류")
                }
        }

        private fun handleFrame(type: FrameType, payload: ByteArray) {
            when (type) {
                FrameType.HELLO -> {
                    // An unparsable Hello drops the link. A responder that has not sent its own
                    // Hello answers with HELLO_ACK, built without a listen port, and then opens
                    // the session as the non-initiator.
                    val their = parseHello(payload); if (their == null) { dropLink(address); return }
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
                    // The dialing side opens as initiator, using the key kept by sendHello.
                    openSession(their, true)    // 내가 시작한 쪽으로 세션 엶
                }
                FrameType.SEALED -> {
                    Log.i(TAG,"SEALED 수신 addr=$address session=${session!=null}")
                    val s = session ?: return
                    // A null result from open is reported as a failed decrypt, and the frame is
                    // discarded without dropping the link.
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
                    update(address) { it.copy(peerActive = pres.active) }
                    emit(TransportEvent.PresenceChanged(peerHex, pres.active))
                }
                FrameType.FILE_OFFER -> {
                    Log.i(TAG,"FILE_OFFER 수신 addr=$address")
                    val s = session ?: return
                    val pt = s.open(payload)
                    if (pt == null) { Log.w(TAG,"FILE_OFFER 복호 실패"); return }
                    val o = runCatching {
                        wireJson.decodeFromString(FileOffer.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    val peerHex = hex(s.peerIdentityKey)
                    // Oversized offers are refused with FileFailed. An accepted offer reuses any
                    // IncomingFile already held for the same ID, and FILE_ACK reports its received
                    // count so the sender resumes there; after 300000 bytes had arrived, a
                    // repeated offer is answered with 300000.
                    if (!IncomingFile.isAcceptable(o.size)) {
                        emit(TransportEvent.FileFailed(peerHex, o.id, "크기 초과")); return
                    }
                    // 기존 같은 파일 ID 조각이 있으면 이어받기, 아니면 새로 만든다.
                    val inc = incoming.getOrPut(o.id) { IncomingFile(o.id, o.name, o.size, o.mime, o.sha, xferDir) }
                    Log.i(TAG,"파일 수신 ${o.name} ${o.size}B, 이미 받은 ${inc.received}B")
                    // 상대가 이어보낼 오프셋을 돌려준다(처음이면 0).
                    sendFileFrame(FrameType.FILE_ACK, wireJson.encodeToString(FileAck.serializer(), FileAck(o.id, inc.received)).toByteArray())
                    emit(TransportEvent.FileProgress(peerHex, o.id, o.name, inc.received, o.size, incoming = true))
                }
                FrameType.FILE_CHUNK -> {
                    val se = session ?: return
                    val pt = se.open(payload)
                    if (pt == null) { Log.w(TAG,"FILE_CHUNK 복호 실패"); return }
                    // ChunkCodec.decode yields the file ID, the byte offset and the data, which is
                    // then written at that offset.
                    val dec = ChunkCodec.decode(pt)
                    if (dec == null) { Log.w(TAG,"FILE_CHUNK 디코드 실패"); return }
                    val (fid, offset, data) = dec
                    val inc = incoming[fid]
                    // Chunks for an ID with no held IncomingFile are ignored.
                    if (inc == null) { Log.w(TAG,"모르는 파일 조각 fid=${fid.take(8)} (앱 재시작?)"); return }
                    val peerHex = hex(se.peerIdentityKey)
                    try {
                        inc.write(offset, data) // 파일에 쓴다
                    } catch (_: Throwable) {
                        // A write failure removes and aborts the partial file, so later chunks for
                        // that ID are ignored.
                        incoming.remove(fid)?.abort()
                        emit(TransportEvent.FileFailed(peerHex, fid, "저장 실패"))
                        return
                    }
                    emit(TransportEvent.FileProgress(peerHex, fid, inc.name, inc.received, inc.size, incoming = true))
                }
                FrameType.FILE_DONE -> {
                    Log.i(TAG,"FILE_DONE 수신")
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val done = runCatching {
                        wireJson.decodeFromString(FileDone.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    val peerHex = hex(s.peerIdentityKey)
                    val inc = incoming.remove(done.id) ?: return
                    // A null result from finish is reported as an integrity failure; the entry has
                    // been removed either way.
                    val out = inc.finish()
                    if (out == null) emit(TransportEvent.FileFailed(peerHex, done.id, "무결성 검증 실패"))
                    else emit(TransportEvent.FileReceived(peerHex, done.id, inc.name, out.absolutePath))
                }
                // Stores the receiver's byte count for FileSendTask, which polls resumeOffsets
                // after sending FILE_OFFER.
                FrameType.FILE_ACK -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val a = runCatching {
                        wireJson.decodeFromString(FileAck.serializer(), pt.decodeToString())
                    }.getOrNull() ?: return
                    Log.i(TAG,"FILE_ACK 수신 ${a.id.take(8)} received=${a.received}")
                    // 상대가 받은 만큼을 이어보내기 오프셋으로 저장
                    resumeOffsets[a.id] = a.received
                }
                FrameType.LINK_OFFER -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    // Joining runs in its own coroutine, so the thread that delivered this frame
                    // is not held during Wi-Fi Direct setup.
                    val offer = runCatching { wireJson.decodeFromString(LinkOffer.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.Log("벌크 링크 초대 수신: ${offer.ssid}"))
                    // 상대가 연 벌크 링크에 붙는다
                    scope.launch { joinBulkLink(offer, this@PeerLink) }
                }
                FrameType.LINK_READY -> { emit(TransportEvent.Log("상대가 벌크 링크에 붙었다")) }
                // bulkPeer is cleared first, so closeBulkLink does not send LINK_CLOSE back to the
                // peer that sent it.
                FrameType.LINK_CLOSE -> { bulkPeer = null; closeBulkLink(); emit(TransportEvent.Log("벌크 링크 종료")) }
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
                    // The body is opened only to authenticate the request. Socket links answer
                    // with the socket's remote address and port, marked lan, and BLE links answer
                    // with via ble only.
                    if (s.open(payload) == null) return
                    val so = sock
                    val answer = if (so == null) {
                        SeenFrom(via = "ble", ts = System.currentTimeMillis())
                    } else {
                        SeenFrom(ip = so.inetAddress?.hostAddress ?: "", port = so.port, via = "lan", ts = System.currentTimeMillis())
                    }
                    sendFileFrame(FrameType.YOU_ARE, wireJson.encodeToString(SeenFrom.serializer(), answer).toByteArray())
                }
                FrameType.YOU_ARE -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val seen = runCatching { wireJson.decodeFromString(SeenFrom.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    Dbg.i(TAG,"바깥에서 본 내 주소 ${seen.ip}:${seen.port} (${seen.via}, ${hex(s.peerIdentityKey).take(8)} 가 알려줌)")
                    emit(TransportEvent.SeenFromPeer(hex(s.peerIdentityKey), seen))
                }
                FrameType.MSG_EDIT -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val ed = runCatching { wireJson.decodeFromString(EditBody.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    // Edits whose text is longer than Limits.MAX_TEXT_BYTES in UTF-8 bytes are
                    // ignored.
                    if (ed.text.toByteArray().size > Limits.MAX_TEXT_BYTES) return  // 조작 본문 상한
                    emit(TransportEvent.MessageEdited(hex(s.peerIdentityKey), ed.id, ed.text, ed.ts))
                }
                FrameType.MSG_REVOKE -> {
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    val rv = runCatching { wireJson.decodeFromString(RevokeBody.serializer(), pt.decodeToString()) }.getOrNull() ?: return
                    emit(TransportEvent.MessageRevoked(hex(s.peerIdentityKey), rv.id))
                }
                // Answered unsealed and whether or not a session exists, by calling enqueueFrame
                // directly.
                FrameType.PING -> { enqueueFrame(FrameType.PONG, ByteArray(0)) } // 살아 있음 응답
                FrameType.PONG -> Unit                       // 받기만 한다
                FrameType.CALL_OFFER -> {
                    val se = session ?: return
                    val pt = se.open(payload) ?: return
                    // An empty or undecodable body falls back to CallOfferBody defaults instead of
                    // dropping the offer.
                    val body = runCatching {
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
                        wireJson.decodeFromString(CallEndBody.serializer(), pt.decodeToString())
                    }.getOrNull()
                    // A body that cannot be decoded still ends the call, with why hangup and no
                    // reason.
                    emit(TransportEvent.CallEnd(hex(se.peerIdentityKey), body?.why ?: "hangup", body?.reason))
                }
                FrameType.RELAY -> {
                    // 복호한 봉투를 그대로 넘긴다
                    val s = session ?: return
                    val pt = s.open(payload) ?: return
                    // The decrypted text is passed on without parsing.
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

        private fun parseHello(payload: ByteArray): Hello? = try {
            wireJson.decodeFromString(Hello.serializer(), String(payload, Charsets.UTF_8))
        } catch (_: Throwable) { null }

        private fun openSession(theirHello: Hello, initiator: Boolean) {
            // Only the first successful handshake counts; later HELLO or HELLO_ACK frames on the
            // same link are ignored.
            if (session != null) return // 이미 세션이 있다
            // Session.accept needs this side's ephemeral private key, so a frame that arrives
            // before it exists is ignored.
            val priv = ephPrivate ?: return
            // A null result from Session.accept is treated as a failed signature check: the peer
            // is marked FAILED and the link is dropped.
            val s = Session.accept(priv, theirHello, initiator) ?: run {
                Dbg.w(TAG, "서명 검증 실패 addr=$address")
                emit(TransportEvent.Log("핸드쉐이크 서명 검증 실패 -> 연결 거부"))
                update(address) { it.copy(state = PeerState.FAILED) }
                dropLink(address, "서명검증실패")
                return
            }
            // A link that turns out to reach this device's own identity is dropped.
            if (s.peerIdentityKey.contentEquals(identity.publicKey)) {
                Dbg.i(TAG, "나 자신과 연결됨 -> 끊는다 addr=$address")
                dropLink(address, "자기자신")
                return
            }
            session = s
            // A completed handshake clears this address's BLE reconnect failure count.
            connectFails.remove(address)
            // A new BLE session to a peer that already has a live LAN link is undone and dropped.
            // LAN links are never dropped for this reason.
            val idHex = Identity.hex(s.peerIdentityKey)
            // 같은 상대와 LAN 링크가 이미 살아 있으면 BLE 링크는 접는다
            if (!isLan && hasLiveLanLink(idHex, address)) {
                Dbg.i(TAG, "LAN 우선 - BLE 링크를 접는다 addr=$address")
                session = null
                dropLink(address, "LAN우선")
                return
            }
            // 중복 정리: 같은 아이덴티티가 이미 다른 링크 있으면 그쪽은 접는다
            val stale = synchronized(links) {
                links.entries.filter { (a, l) -> a != address && l.session?.peerIdentityKey?.let { Identity.hex(it) } == idHex }
                    .map { it.key }
            }
            // Every other link whose session has the same identity is dropped, so this newest link
            // becomes the only one to the peer.
            for (a in stale) { Dbg.i(TAG, "중복 링크 정리 addr=$a (새 링크 $address 때문)"); dropLink(a, "중복정리") }

            // Runs after the duplicate cleanup, so the peer list, presence and Ready describe the
            // surviving link; the endpoint is remembered last.
            val peer = mergePeerOnSession(address, s)
            sendPresence(selfActive)
            emit(TransportEvent.Ready(peer))
            Dbg.i(TAG, "세션 수립 addr=$address 상대=${s.peerName} v${s.peerVersion}")
            emit(TransportEvent.Log("세션 수립: ${s.peerName}"))
            rememberEndpoint(address, s)
        }

        /** 파일 프레임 전송. 상대 peerVersion 이 이 프레임 종류의 최소 버전보다
         *  낮으면 보내지 않는다. 큐에 올렸을 때만 true. */
        fun sendFileFrame(type: FrameType, body: ByteArray): Boolean {
            // Refuses without a session, on a dead link, or when the peer's version is too old.
            // The body is sealed before it is chunked.
            val s = session ?: return false
            if (!isLive) return false
            if (s.peerVersion < minVersionFor(type)) {
                Log.i(
                    TAG,
                    "구버전 상대라 $type 생략 (peerVer=${s.peerVersion})"
                )
                return false
            }
            enqueueFrame(type, s.seal(body))
            return true
        }

        /** 대기열에 남은 청크 수. */
        fun outQueueDepth(): Int = synchronized(outQueue) { outQueue.size }

        /**
         * Pings only links with a session and an empty queue. A session link that is no longer
         * live is dropped here, which is how keepalive removes dead links.
         */
        fun ping() {
            if (session == null) return // 핸드쉐이크 전엔 보낼 세션도 없다
            if (!isLive) { dropLink(address, "킵얼라이브-죽은링크"); return }
            // 대기열이 비어 있을 때만 핑을 보낸다
            val backlogged = synchronized(outQueue) { outQueue.isNotEmpty() }
            if (backlogged) return
            enqueueFrame(FrameType.PING, ByteArray(0))
        }

        fun sendPresence(active: Boolean) {
            val s = session ?: return
            val body = wireJson.encodeToString(Presence.serializer(), Presence(active, System.currentTimeMillis()))
                .toByteArray(Charsets.UTF_8)
            enqueueFrame(FrameType.PRESENCE, s.seal(body))
        }

        /**
         * Returns false for plaintext over 4096 bytes, so send moves on to the next candidate,
         * which refuses it the same way.
         */
        fun sendSealed(plaintext: ByteArray): Boolean {
            val s = session ?: return false
            if (plaintext.size > 4096) return false
            Log.i(TAG, "sendSealed addr=$address role=${if (initiator) "client" else "server"} bytes=${plaintext.size}")
            enqueueFrame(FrameType.SEALED, s.seal(plaintext))
            return true // true = 큐에 올라감
        }

        private fun enqueueFrame(type: FrameType, payload: ByteArray) {
            // Frames are split into chunks sized by the current mtu and appended in order under
            // the queue lock, so chunks of two frames never interleave. For example, a 1000-byte
            // frame at mtu 185 becomes five 182-byte chunks and one 90-byte chunk.
            val frame = Wire.encode(type, payload)
            val size = chunkSizeFor(mtu, sock != null)
            synchronized(outQueue) {
                var pos = 0
                while (pos < frame.size) {
                    val end = minOf(pos + size, frame.size)
                    outQueue.addLast(frame.copyOfRange(pos, end))
                    pos = end
                }
            }
            pump()
        }

        /**
         * Sends at most one chunk per call. The writing flag, checked under the queue lock, keeps
         * a second pump from starting another write before the first completes.
         */
        internal fun pump() {
            // A dead link loses its queued chunks and is dropped.
            if (!isLive) {
                // 죽은 링크에는 밀어 넣지 않는다
                synchronized(outQueue) { outQueue.clear(); writing = false }
                dropLink(address, "죽은링크에쓰기")
                return
            }
            val next = synchronized(outQueue) {
                if (writing || outQueue.isEmpty()) return
                writing = true
                outQueue.pollFirst()
            }
            next ?: return  // 위 가드로 null 일 수 없지만 타입상 방어
            // Socket writes finish asynchronously and call onWriteComplete themselves.
            if (sock != null) { writeChunkLan(next); return }
            val ok = writeChunk(next)
            // After a successful BLE write, writing stays true until the GATT callback calls
            // onWriteComplete.
            if (ok) lastWriteOkMs = System.currentTimeMillis()
            Log.i(TAG, "write ${next.size}B ok=$ok live=$isLive queue=${outQueue.size}")
            // A failed BLE write puts the chunk back at the head of the queue and retries after
            // 200 ms, which keeps the chunk order.
            if (!ok) {
                synchronized(outQueue) { writing = false }
                synchronized(outQueue) { outQueue.addFirst(next) }
                scope.launch { pumpAfterDelay() }
            }
        }

        /** 200ms 뒤에 다시 pump한다. */
        private suspend fun pumpAfterDelay() {
            delay(200L)
            pump()
        }

        fun onWriteComplete() {
            // 쓰기 완료: 다음 청크를 보낸다
            synchronized(outQueue) { writing = false }
            pump()
        }

        private fun writeChunkLan(chunk: ByteArray) {
            // Runs on the IO dispatcher, so a blocking socket write never runs on the caller's
            // thread. A failed write drops the link instead of retrying.
            scope.launch(Dispatchers.IO) { // 메인 안 막게
                val out = sockOut
                val ok = out != null && runCatching { out.write(chunk); out.flush() }.isSuccess
                if (ok) {
                    lastWriteOkMs = System.currentTimeMillis()
                    onWriteComplete()
                } else {
                    dropLink(address, "LAN쓰기실패")
                }
            }
        }

        private fun writeChunk(chunk: ByteArray): Boolean = try { // 예외가 나도 false 로 돌려준다
            writeChunkRaw(chunk)
        } catch (e: Throwable) {
            Log.w(TAG, "writeChunk 실패 addr=$address ${chunk.size}B", e)
            false
        }

        private fun writeChunkRaw(chunk: ByteArray): Boolean {
            // Client links write to the peer's RX characteristic, and server links notify through
            // the local TX characteristic. On Android 13 and later the newer calls return a status
            // compared with GATT_SUCCESS; older ones set the characteristic's value and return a
            // boolean.
            val g = gatt
            val rx = clientRxChar
            if (g != null && rx != null) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeCharacteristic(rx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                else { rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; rx.value = chunk; g.writeCharacteristic(rx) }
            }
            val dev = serverDevice
            val tx = txChar
            val gs = gattServer // 내 GATT 서버
            if (dev == null && gatt == null) Log.w(TAG, "writeChunk: 보낼 채널이 없다 addr=$address")
            if (dev != null && tx != null && gs != null) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) gs.notifyCharacteristicChanged(dev, tx, false, chunk) == BluetoothGatt.GATT_SUCCESS
                else { tx.value = chunk; gs.notifyCharacteristicChanged(dev, tx, false) }
            }
            return false
        }

        /**
         * Tears down every channel and the session. The map entry is removed by dropLink, not
         * here.
         */
        fun close() {
            runCatching { gatt?.disconnect() }
            runCatching { gatt?.close() }
            gatt = null
            serverDevice = null
            runCatching { sock?.close() }
            sock = null
            sockOut = null
            readThread?.interrupt()
            readThread = null
            session = null
            reassembler.reset()
            synchronized(outQueue) { outQueue.clear(); writing = false }
        }
    }

    /** 중계 대상: 상대 아이덴티티·정적 공개키와 접속 주소. */
    private data class RelayTarget(
        val identity: ByteArray,
        val staticPublic: ByteArray,
        val host: String,
        val port: Int,
    )
}
