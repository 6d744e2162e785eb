package link.bbata.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import link.bbata.Dbg
import link.bbata.crypto.Session
import link.bbata.identity.Identity
import link.bbata.protocol.FrameType
import link.bbata.protocol.Wire

class BleTransport(
    private val ctx: Context,
    val identity: Identity
) {
    private val ephId: ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = AtomicBoolean(false)

    @Volatile
    private var callActive = false

    private val peersLock = Any()
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: Flow<List<Peer>> = _peers

    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    val events: Flow<TransportEvent> = _events

    private val btManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = btManager.adapter
    private val lan = LanDiscovery(ctx, identity)
    private val lanTargets = ConcurrentHashMap<String, Pair<String, Int>>()

    private var gattServer: BluetoothGattServer? = null

    /**
     * Every access is guarded by synchronized(links).
     */
    private val links = mutableMapOf<String, PeerLink>()

    private data class RelayTarget(
        val identity: ByteArray,
        val staticPublic: ByteArray,
        val host: String,
        val port: Int,
    )
    /**
     * The dial arguments are kept so a relay link that had a session can be redialled after it
     * drops.
     */
    private val relayDialArgs = java.util.concurrent.ConcurrentHashMap<String, RelayTarget>()
    private val connectFails = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val recentDrops = mutableMapOf<String, Long>()

    inner class PeerLink(
        val address: String,
        val initiator: Boolean,
    ) {
        var helloSent: Boolean = false
        var gatt: BluetoothGatt? = null
        var clientRxChar: BluetoothGattCharacteristic? = null
        var serverDevice: BluetoothDevice? = null
        var sock: Socket? = null
        var sockOut: OutputStream? = null
        var readThread: Thread? = null
        val reassembler = Wire.Reassembler()
        var session: Session? = null
        var ephPrivate: ByteArray? = null
        val outQueue = ArrayDeque<ByteArray>()
        var writing = false
        // 23 is the BLE default ATT MTU. It holds until onMtuChanged reports success.
        var mtu: Int = 23
        @Volatile var lastWriteOkMs: Long = 0    // BLE 프레임을 원격이 받았음을 확인한 시각
        // The loop in init resets this every second while the link is current.
        var framesInWindow = 0

        init {
            // 링크가 살아 있는 동안 전송 창을 주기적으로 초기화
            scope.launch {
                while (running.get()) {
                    delay(1000L)
                    // This checks identity, not just the key, so a newer link under the same
                    // address ends the old link's loop instead of sharing it.
                    if (synchronized(links) { links[address] } !== this@PeerLink) break
                    framesInWindow = 0
                    windowStart = System.currentTimeMillis()
                }
            }
        }

        var windowStart = System.currentTimeMillis()

        private val clientCb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    dropLink(address, "gatt disconnected status=$status")
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    this@PeerLink.mtu = mtu
                }
            }
        }

    }

    fun dropLink(address: String, reason: String) {
        val now = System.currentTimeMillis()
        val last = recentDrops[address] ?: 0L
        // 같은 주소의 연속 끊김은 1초 안에 한 번만 처리
        if (now - last < 1000L) return
        recentDrops[address] = now
        // The link leaves the map before it is closed, so the per-second window loop and any
        // pending redial see it gone and stop.
        val link = synchronized(links) { links.remove(address) }
        val wasInitiator = link?.initiator == true
        if (callActive && link?.session != null) {
            emit(TransportEvent.CallDropped)
        }
        val hadSession = link?.session != null
        link?.close()
        update(address) { it.copy(state = PeerState.DISCOVERED) }
        Dbg.i("BBata/BLE", "링크 끊김 addr=$address initiator=$wasInitiator session=$hadSession 사유=$reason")
        // Relay links are handled before the initiator check, so either side redials. They only
        // redial after a link that reached a session; otherwise the dial target is dropped.
        if (address.startsWith("net:")) {
            val t = relayDialArgs[address]
            if (t != null && hadSession) {
                scope.launch {
                    delay(1500L)
                    if (!running.get()) return@launch
                    if (synchronized(links) { links.containsKey(address) }) return@launch
                    Dbg.i("BBata/BLE", "중계 곧바로 다시 걸기 $address")
                    dialRelay(t.identity, t.staticPublic, t.host, t.port)
                }
                return
            }
            relayDialArgs.remove(address)
            return
        }
        // Only the side that opened the link reconnects; the other side just forgets any LAN
        // target.
        if (!wasInitiator) {
            if (address.startsWith("lan:")) {
                lanTargets.remove(address)
            }
            return
        }
        if (address.startsWith("lan:") && !hadSession) {
            lanTargets.remove(address)
            return
        }
        if (address.startsWith("lan:")) {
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
                    delay(1500L)
                    if (!running.get()) return@launch
                    if (synchronized(links) { links.containsKey(address) }) return@launch
                    Dbg.i("BBata/BLE", "중계 곧바로 다시 걸기 $address")
                    dialRelay(t.identity, t.staticPublic, t.host, t.port)
                }
                return
            }
            relayDialArgs.remove(address)
            return
        }
        val fails = if (hadSession) {
            connectFails.remove(address)
            0
        } else {
            // The count only grows for BLE links that never reached a session; any session clears
            // it.
            connectFails.merge(address, 1) { a, b -> a + b } ?: 1
        }
        // On the fourth straight failure the peer is removed, but only if it was never identified.
        if (fails >= 4) {
            Log.i("BBata/BLE", "연결 포기 addr=$address (연속 실패 $fails)")
            connectFails.remove(address)
            synchronized(peersLock) {
                _peers.value = _peers.value.filterNot { it.address == address && it.identityKey == null }
            }
            return
        }
        // 실패할수록 재연결 간격을 두 배로, 최대 16초
        val backoff = (2000L shl (fails - 1).coerceAtLeast(0)).coerceAtMost(16000L)
        // With fails at 1, 2 and 3 the wait is 2, 4 and 8 seconds.
        scope.launch {
            delay(backoff)
            if (!running.get()) return@launch
            // The link may have come back while waiting; dialing again would replace a live link.
            if (synchronized(links) { links.containsKey(address) }) return@launch
            Dbg.i("BBata/BLE", "다시 연결 addr=$address (실패 $fails)")
            connect(address)
        }
    }

    /**
     * The match is by address first, then by temporary ID. Every older entry sharing the address,
     * identity key or temporary ID is removed, and the merged peer is appended last.
     */
    private fun mergePeerOnSession(address: String, s: Session): Peer = synchronized(peersLock) {
        val idHex = Identity.hex(s.peerIdentityKey)
        val now = System.currentTimeMillis()
        val all = _peers.value
        val base = all.firstOrNull { it.address == address }
            ?: all.firstOrNull { s.peerEphId.isNotEmpty() && it.ephId == s.peerEphId }
        val peer = base ?: Peer(s.peerEphId, address, lastSeen = now)
        // The temporary ID is kept from the older entry when the session has none, or set to "-"
        // when neither has one.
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
     * This changes every entry with this address. It does nothing when none match.
     */
    fun update(address: String, f: (Peer) -> Peer) = synchronized(peersLock) {
        _peers.value = _peers.value.map { if (it.address == address) f(it) else it }
    }

    fun emit(e: TransportEvent) {
        // Emitting runs in a coroutine, so callers never suspend even when the 64-slot buffer is
        // full.
        scope.launch { _events.emit(e) }
    }

    /**
     * This gives the lowest version number that a frame type needs. Types not listed need 1.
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

    companion object {
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }
}
