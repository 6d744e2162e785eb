package link.bbata.transport

import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import link.bbata.Dbg
import link.bbata.identity.Identity
import link.bbata.protocol.CallOfferBody
import link.bbata.protocol.EditBody
import link.bbata.protocol.FrameType
import link.bbata.protocol.LinkOffer
import link.bbata.protocol.Receipt
import link.bbata.protocol.RevokeBody
import link.bbata.protocol.wireJson

class BleTransport(private val ctx: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    private val running = AtomicBoolean(false)

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())

    private var gattServer: BluetoothGattServer? = null

    private val links = mutableMapOf<String, PeerLink>()
    // 와이파이 다이렉트 벌크 링크.
    private val bulk = WifiBulkLink(ctx)
    private val lan = LanDiscovery(ctx)
    private val lanTargets = ConcurrentHashMap<String, Pair<String, Int>>()
    private val parkedRelay: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    companion object {
        // 4바이트 무작위 값.
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    private fun watchNetwork() {
        // Guards against registering a second callback. The field is set only after registration
        // succeeds, so a failed attempt can be retried later.
        if (netCallback != null) return
        val cm = runCatching {
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }.getOrNull() ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                lastNetDesc = describe(cm, network)
                Dbg.i("BBata/BLE", "망 붙음 $lastNetDesc")
            }
            override fun onLost(network: Network) {
                Dbg.i("BBata/BLE",
                    "망 끊김 - 중계 소켓 ${parkedRelay.size}개가 옛 망에 매달려 있었다")
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // 망 설명이 달라졌을 때만 기록한다.
                val now = describe(cm, network)
                if (now != lastNetDesc) {
                    lastNetDesc = now
                    Dbg.i("BBata/BLE", "망 바뀜 $now")
                }
            }
        }
        try { cm.registerDefaultNetworkCallback(cb); netCallback = cb }
        catch (t: Throwable) { Dbg.i("BBata/BLE", "망 감시 등록 실패 ${t.javaClass.simpleName}") }
    }

    private var netCallback: android.net.ConnectivityManager.NetworkCallback? = null
    private var lastNetDesc: String? = null

    private fun describe(cm: ConnectivityManager, network: Network): String {
        val c = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return "알 수 없음"
        // The first matching transport wins, so a network that reports both Wi-Fi and VPN is
        // labeled Wi-Fi.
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
        // This yields, for example, "와이파이 정액 확인됨", or "알 수 없음" when capabilities cannot be read.
        return kind + (if (metered) " 종량" else " 정액") +
            (if (validated) " 확인됨" else " 미확인")
    }

    private fun unwatchNetwork() {
        val cb = netCallback ?: return
        // The field is cleared before unregistering, so a failed unregister is swallowed and still
        // leaves watchNetwork free to register again.
        netCallback = null
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
    }

    fun stop() {
        // Only the call that flips running from true to false tears down, so a repeated or
        // concurrent stop returns at once and nothing is closed twice.
        if (!running.compareAndSet(true, false)) return
        unwatchNetwork()
        loopJob?.cancel(); loopJob = null
        stopScan()
        stopAdvertising()
        lan.stop(); lanTargets.clear()
        // The links are copied under the lock and closed outside it, so no close call runs while
        // holding the lock.
        val list = synchronized(links) { links.values.toList() }
        list.forEach { it.close() }
        links.clear()
        // Closing iterates over a copy, so sockets added to or removed from the set meanwhile do
        // not disturb the loop; a failing close does not stop the rest.
        parkedRelay.toList().forEach { runCatching { it.close() } }
        parkedRelay.clear()
        runCatching { gattServer?.close() }; gattServer = null
        _peers.value = emptyList()
    }

    fun requestBulkLink(peerIdKeyHex: String) {
        Dbg.i("BBata/BLE", "벌크 링크 요청 -> ${peerIdKeyHex.take(8)}")
        if (!bulk.isSupported()) {
            Dbg.w("BBata/BLE", "이 기기는 Wi-Fi Direct 미지원")
            _bulkState.value = "이 기기는 Wi-Fi Direct 미지원"; return
        }
        val link = synchronized(links) {
            // Only a live link whose session identity key, in hex, equals the requested key is
            // used. A link without a session never matches.
            links.values.firstOrNull { it.session?.peerIdentityKey?.let { key -> Identity.hex(key) } == peerIdKeyHex && it.isLive }
        } ?: run {
            Dbg.w("BBata/BLE", "벌크 링크: 상대 세션이 없다")
            _bulkState.value = "상대가 범위 밖"; return
        }
        scope.launch {
            _bulkState.value = "그룹 생성 중..."
            val offer = bulk.host(8899)
            if (offer == null) {
                Dbg.w("BBata/BLE", "Wi-Fi Direct 그룹 생성 실패")
                _bulkState.value = "그룹 생성 실패"; return@launch
            }
            Dbg.i("BBata/BLE", "Wi-Fi Direct 그룹 생성됨 ssid=${offer.ssid} host=${offer.host}:${offer.port}")
            _bulkState.value = "상대 접속 대기 (${offer.ssid})"
            // The offer carries the group credentials and goes over the existing link before the
            // wait, so the peer can join the group the wait expects.
            link.sendFileFrame(FrameType.LINK_OFFER, wireJson.encodeToString(LinkOffer.serializer(),
                LinkOffer(offer.ssid, offer.passphrase, offer.host, offer.port)).toByteArray(Charsets.UTF_8))
            val sock = withContext(Dispatchers.IO) { openBulkSock() }
            if (sock == null) {
                Dbg.w("BBata/BLE", "상대가 Wi-Fi Direct 그룹에 붙지 않았다")
                // If no peer connects, the Wi-Fi Direct group is released rather than left up.
                _bulkState.value = "상대가 붙지 않음"; bulk.release()
            } else {
                bulkSocket = sock
                _bulkState.value = "벌크 링크 연결됨 (${sock.inetAddress?.hostAddress})"
                emit(TransportEvent.Log("벌크 링크 연결됨"))
            }
        }
    }

    internal val _bulkState = MutableStateFlow<String?>(null)

    /**
     * Volatile because the bulk coroutine writes it on the IO dispatcher while other threads read
     * it.
     */
    @Volatile internal var bulkSocket: Socket? = null

    /** 수신 확인 통지를 보낸다. */
    fun sendReceipt(peerIdKeyHex: String, ids: List<String>) {
        // An empty id list sends no frame at all.
        if (ids.isEmpty()) return
        linkFor(peerIdKeyHex)?.sendFileFrame(FrameType.RECEIPT,
            wireJson.encodeToString(Receipt.serializer(), Receipt(ids)).toByteArray(Charsets.UTF_8))
    }

    /** 메시지 편집 통지를 보낸다. */
    fun sendEdit(peerIdKeyHex: String, id: String, text: String, at: Long): Boolean {
        // Returns false when there is no link for the peer; otherwise it returns whatever
        // sendFileFrame reports.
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
        val link = linkFor(peerIdKeyHex) ?: return false
        return link.sendFileFrame(FrameType.CALL_OFFER,
            wireJson.encodeToString(CallOfferBody.serializer(),
                CallOfferBody(codecs, video)).toByteArray(Charsets.UTF_8))
    }

}
