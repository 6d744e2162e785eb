package link.bbata.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import link.bbata.AppPermissions
import link.bbata.Dbg
import link.bbata.crypto.Rendezvous
import link.bbata.crypto.Session
import link.bbata.identity.Identity

/**
 * Peer transport: BLE, LAN and internet-relay links to other peers, kept in one
 * table keyed by link address ("lan:<host>:<port>", "net:<slot>", ...).
 */
@SuppressLint("MissingPermission")
class BleTransport(
    private val ctx: Context,
    private val identity: Identity,
    private val scope: CoroutineScope,
    private val adapter: BluetoothAdapter?,
) {
    private val _profile = MutableStateFlow(PowerProfile.detect(ctx))
    private val running = AtomicBoolean(false)
    private val links = Collections.synchronizedMap(mutableMapOf<String, PeerLink>())

    private val lan = LanDiscovery(ctx)
    // Link key -> (host, port) we dialed ourselves.
    private val lanTargets = ConcurrentHashMap<String, Pair<String, Int>>()
    // At most one in-flight connect per HOST. Keying on the host (not the whole link
    // key) makes a later port for the same host a no-op.
    private val lanDialing = mutableSetOf<String>()

    // Relay link addresses with a dial in flight.
    private val relayDialing = ConcurrentHashMap.newKeySet<String>()
    // Arguments of the relay dial, per link address.
    private val relayDialArgs = ConcurrentHashMap<String, RelayTarget>()
    // Relay sockets opened during a dial that has not finished yet.
    private val parkedRelay = ConcurrentHashMap.newKeySet<Socket>()

    /** Remembers the endpoint of a peer: the one we dialed, else the LAN port it told us. */
    private fun rememberEndpoint(address: String, s: Session) {
        val peer = Identity.hex(s.peerIdentityKey)
        val dialed = lanTargets[address]
        // The host comes from the link address and the port from the session, and only for "lan:"
        // links with a positive port.
        val accepted = if (s.peerLanPort > 0 && address.startsWith("lan:"))
            hostOf(address)?.let { it to s.peerLanPort } else null
        // A dialed endpoint wins over an announced one. With neither, there is nothing to
        // remember.
        val target = dialed ?: accepted ?: return
        runCatching {
            prefs.setLastEndpoint(peer, target.first, target.second)
            val origin = if (dialed != null) " (내가 걸었음)" else " (상대가 알려줌)"
            Dbg.i("BBata/BLE", "주소 기억 ${peer.take(8)} -> ${target.first}:${target.second}$origin")
        }
    }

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
        if (!lan.onWifi()) return
        val remembered = runCatching { prefs.allLastEndpoints() }.getOrDefault(emptyMap())
        if (remembered.isEmpty()) return
        Dbg.i("BBata/BLE", "기억해 둔 주소 ${remembered.size}곳에 먼저 걸어본다")
        // Peers sharing one endpoint get a single dial.
        remembered.values.distinct().forEach { (peerAddr, peerPort) ->
            onLanDial(peerAddr, peerPort)
        }
    }

    private fun onLanDial(host: String, port: Int) {
        val address = "lan:$host:$port"
        // Iterating a synchronizedMap needs the map's own lock.
        val alreadyLinked = synchronized(links) { links.keys.any { it.startsWith("lan:$host:") } }
        // A live "lan:" link to this host on any port, or a dial already in flight to the host,
        // makes this call a no-op.
        if (alreadyLinked || !lanDialing.add(host)) return
        lanTargets[address] = host to port
        scope.launch(Dispatchers.IO) {
            try {
                // Checked again inside the coroutine because the transport may have stopped after
                // launch. The finally block still clears the host's dialing mark.
                if (!running.get()) return@launch
                val sock = LanDiscovery.dial(host, port)
                if (sock == null) {
                    emit(TransportEvent.Log("LAN 연결 실패: $host"))
                    return@launch
                }
                // Another link for this address may have been set up while dialing. The new socket
                // is closed so the address keeps a single link.
                if (synchronized(links) { links.containsKey(address) }) {
                    runCatching { sock.close() }
                    return@launch
                }
                // The side that dials over LAN always starts as initiator.
                val link = PeerLink(address, true)
                synchronized(links) { links[address] = link }
                link.attachSocket(sock)
                Dbg.i("BBata/BLE", "LAN 다이얼 성공 $address")
                emit(TransportEvent.Log("LAN 연결: $host"))
            } finally { lanDialing.remove(host) }
        }
    }

    /** Re-detects the power profile and reapplies the advertising policy.
     *  No-op when nothing changed. */
    private fun updateProfile() {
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
        // Below API 31 no runtime BLE permission is checked here.
        if (Build.VERSION.SDK_INT < 31) return true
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
        host: String = "relay.example",
        port: Int = 5000,
    ) {
        if (!running.get()) return
        val idHex = Identity.hex(theirIdentity)
        if (linkFor(idHex) != null) return
        // Keys that are not 32 bytes are dropped without an event.
        if (theirStaticPublic.size != 32) return
        val slot = Rendezvous.pairSlot(identity.staticX25519Private, theirStaticPublic) ?: return
        val slotHex = Rendezvous.hex(slot)
        // The address keeps the first 16 hex characters of the slot, which is 8 bytes.
        val address = "net:" + slotHex.take(16)
        if (synchronized(links) { links.containsKey(address) }) return
        if (!relayDialing.add(address)) return
        // Copies keep later changes to the caller's arrays out of the stored arguments.
        relayDialArgs[address] = RelayTarget(theirIdentity.copyOf(), theirStaticPublic.copyOf(), host, port)
        scope.launch(Dispatchers.IO) {
            try {
                if (!running.get()) return@launch
                val tried = Collections.synchronizedList(ArrayList<Socket>())
                val sock = try {
                    RelayDial.dial(slotHex, host, port) {
                        parkedRelay.add(it)
                        tried.add(it)
                    }
                } finally {
                    // Drops the sockets this dial parked, whether the dial returned or threw. The
                    // list is copied under its lock because the callback may still be adding to
                    // it.
                    synchronized(tried) { tried.toList() }.forEach { parkedRelay.remove(it) }
                } ?: return@launch
                // Another path may have linked this peer or address during the dial. In that case
                // the relay socket is closed and not used.
                if (running.get() && linkFor(idHex) == null &&
                    !synchronized(links) { links.containsKey(address) }
                ) {
                    // The link role follows the identity keys.
                    val iStart = Rendezvous.iAmInitiator(identity.publicKey, theirIdentity)
                    val link = PeerLink(address, iStart)
                    synchronized(links) { links[address] = link }
                    link.attachSocket(sock)
                    Dbg.i("BBata/BLE", "중계 링크 $address 개시자=$iStart 상대=${idHex.take(8)}")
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
            addr != except && addr.startsWith("lan:") && l.isLive() &&
                l.session?.peerIdentityKey?.let { Identity.hex(it) } == idHex
        }
    }

    companion object {
        private fun randomEph() = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }
}
