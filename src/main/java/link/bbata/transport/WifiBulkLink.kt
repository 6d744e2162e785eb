package link.bbata.transport

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "BBata/Bulk"

/**
 * 값을 붙잡을 때까지 되읽는다 — 매 판 전에 [gapMs] 만큼 기다리고, 최대 [times] 판.
 * @param probe 한 판 시도: 붙잡으면 값, 못 붙잡으면 null.
 * @return 붙잡은 값, 끝까지 못 붙잡으면 null.
 */
suspend fun <T> retryUntilPresent(
    times: Int,
    gapMs: Long,
    probe: suspend () -> T?,
): T? {
    repeat(times) {
        // The wait comes before every probe, the first too; a times of zero or less returns null
        // without probing.
        delay(gapMs)
        probe()?.let { return it }
    }
    return null
}

/**
 * 큰 데이터를 TCP 로 나르는 광대역 채널.
 *
 *  - 호스트: WiFi Direct 그룹 오너(AP)가 핫스팟을 띄우고 TCP 서버를 연다.
 *  - 클라(Android 10+): 그룹의 SSID/passphrase 로 핫스팟에 조인해 오너에게 TCP 로 접속한다.
 */
class WifiBulkLink(private val ctx: Context) {

    private val p2p: WifiP2pManager? =
        ctx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var channel: WifiP2pManager.Channel? = null

    private var serverSocket: ServerSocket? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile var joinedNetwork: Network? = null          // 클라가 조인한 네트워크(소켓 bind용)
        private set

    fun isSupported(): Boolean =
        p2p != null && ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)

    // ── 호스트(그룹 오너) ──────────────────────────────────────────────────────
    /**
     * WiFi P2P 그룹을 만들고 접속 토큰을 돌려준다. [port] 는 그 그룹에서 클라가 접속할 TCP 포트.
     */
    @Suppress("MissingPermission")
    suspend fun host(port: Int): BulkOffer? {
        val mgr = p2p ?: return null
        // The channel is created once on the main looper and reused, and a null from initialize
        // ends hosting.
        val ch = channel ?: mgr.initialize(ctx, Looper.getMainLooper(), null).also { channel = it }
            ?: return null
        // 예전 그룹이 남아 있으면 새로 만들 수 없다 → 그룹 제거가 끝날 때까지(콜백/타임아웃)
        // 기다린 뒤 createGroup 을 호출한다.
        removeGroupBlocking(mgr, ch)

        // 그룹 생성 — 콜백을 기다린다. createGroup 호출 자체가 예외면 바로 null.
        val ok = CompletableDeferred<Boolean>()
        try {
            mgr.createGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { ok.complete(true) }
                override fun onFailure(r: Int) {
                    Log.w(TAG, "createGroup 콜백 실패 reason=${reasonName(r)}")
                    ok.complete(false)
                }
            })
        } catch (_: Throwable) {
            return null
        }
        // "== true" turns a timeout into false, and created is only logged, because the group
        // check below decides the outcome.
        val created = withTimeoutOrNull(10_000L) { ok.await() } == true

        // 콜백과 무관하게 그룹 실물(AP)이 보일 때까지 확인 — 콜백이 성공이어도 requestGroupInfo 가
        // 잠깐 null 일 수 있다.
        var group = withTimeoutOrNull(8_000L) { requestGroup(mgr, ch) }
        if (group == null) {
            Log.i(TAG, "그룹이 아직 안 보인다(콜백=${if (created) "성공" else "실패"}) - 다시 확인한다")
            group = retryUntilPresent(6, 700L) { withTimeoutOrNull(2_000L) { requestGroup(mgr, ch) } }
        }
        if (group == null) {
            Log.w(TAG, "그룹이 끝내 생기지 않았다")
            return null
        }
        // The client needs both the SSID and the passphrase to join, so without either no offer is
        // made and no server is opened.
        val ssid = group.networkName ?: return null
        val pass = group.passphrase ?: return null
        val groupIp = goAddress() ?: "192.168.49.1"   // 못 찾으면 그룹 오너(AP)의 기본 주소
        openServer(port)
        return BulkOffer(ssid = ssid, passphrase = pass, host = groupIp, port = port)
    }

    private fun reasonName(r: Int): String = when (r) {
        WifiP2pManager.ERROR -> "내부 오류"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P 미지원"
        WifiP2pManager.BUSY -> "사용 중(BUSY)"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "서비스 요청 없음"
        else -> "알 수 없음($r)"
    }

    /** 그룹 오너(AP) 자신의 p2p 인터페이스 IPv4. */
    private fun goAddress(): String? = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && it.name.contains("p2p") }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }?.hostAddress
    } catch (_: Throwable) { null }

    private fun openServer(port: Int) {
        try {
            serverSocket?.close()
            // The old socket is closed first to free the port, and a failure is only logged, so
            // the offer is still returned and accept then yields null.
            serverSocket = ServerSocket(port)
        } catch (t: Throwable) {
            Log.w(TAG, "ServerSocket 실패: ${t.message}")
        }
    }

    /** 클라가 접속해 오면 Socket 을 돌려준다(타임아웃 시 null). */
    fun accept(timeoutMs: Int): Socket? = try {
        // A timeout of 0 waits with no limit, and a timeout, an error or a missing server all
        // yield null.
        serverSocket?.soTimeout = timeoutMs
        serverSocket?.accept()
    } catch (_: Throwable) { null }

    // ── 클라이언트(멤버, Android 10+) ───────────────────────────────────────────
    /**
     * 오너 접속 토큰(SSID/passphrase)으로 그룹 핫스팟에 조인한 뒤 [offer.host] 로 TCP 접속한다.
     * 소켓은 bindSocket 으로 조인한 네트워크에 묶는다.
     */
    @Suppress("MissingPermission")
    suspend fun join(offer: BulkOffer, timeoutMs: Long = 30_000L): Socket? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // release also removes any P2P group on this instance's channel, so joining here ends a
        // group this instance is hosting.
        release()   // 이전 연결 정리
        // 핫스팟 SSID 로 조인 — 인터넷 없는 WiFi 네트워크를 요청한다.
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(offer.ssid)
            .setWpa2Passphrase(offer.passphrase)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        val ready = CompletableDeferred<Network?>()
        val cb = object : ConnectivityManager.NetworkCallback() {
            // joinedNetwork is set before ready completes, so it is already visible when await
            // returns.
            override fun onAvailable(network: Network) { joinedNetwork = network; ready.complete(network) }
            override fun onUnavailable() { ready.complete(null) }
            override fun onLost(network: Network) { joinedNetwork = null }
        }
        netCallback = cb
        // The int timeout makes the platform call onUnavailable once it expires, which completes
        // ready with null, so the coroutine timeout below is only a backstop.
        try { cm.requestNetwork(request, cb, timeoutMs.toInt()) } catch (_: Throwable) { return null }
        // A timeout and a null from onUnavailable both end here with null, and the callback stays
        // registered until release.
        val net = withTimeoutOrNull(timeoutMs) { ready.await() } ?: return null
        return try {
            val s = Socket()
            // Binding has to happen before connect, otherwise the connection could go out over the
            // default network instead of the group's hotspot.
            net.bindSocket(s)   // 이 소켓만 조인한 네트워크로 나간다
            s.connect(InetSocketAddress(offer.host, offer.port), 15_000)
            s
        } catch (t: Throwable) {
            null
        }
    }

    /** 역할 끝 — 붙었던 네트워크/핫스팟 해제 + 리스너 정리. */
    fun release() {
        // Unregistering a callback that was never registered throws, and the error is ignored.
        try { netCallback?.let { cm.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        netCallback = null
        joinedNetwork = null
        try { serverSocket?.close() } catch (_: Throwable) {}
        serverSocket = null
        // 핫스팟 그룹은 끝나면 해제.
        val mgr = p2p; val ch = channel
        if (mgr != null && ch != null) try {
            mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {}
                override fun onFailure(reason: Int) {}
            })
        } catch (_: Throwable) {}
    }

    /** 그룹 정보를 1회 비동기 조회(콜백형 API를 suspend 로). 그룹 미생성/실패면 null. */
    @Suppress("MissingPermission")
    private suspend fun requestGroup(mgr: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pGroup? {
        val d = CompletableDeferred<WifiP2pGroup?>()
        try {
            mgr.requestGroupInfo(ch) { g -> d.complete(g) }
        } catch (_: Throwable) { d.complete(null) }
        // There is no timeout of its own here, so callers wrap this in withTimeoutOrNull.
        return d.await()
    }

    /**
     * 기존 P2P 그룹을 제거(removeGroup)하고 그 콜백까지 기다린다. 실패 콜백도
     * complete 로 처리해 블로킹하지 않는다. 안전장치로 최대 4초 타임아웃.
     */
    @Suppress("MissingPermission")
    private suspend fun removeGroupBlocking(mgr: WifiP2pManager, ch: WifiP2pManager.Channel) {
        val d = CompletableDeferred<Unit>()
        try {
            mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { d.complete(Unit) }
                override fun onFailure(reason: Int) { d.complete(Unit) }   // 그룹 없음도 정상
            })
        } catch (_: Throwable) { d.complete(Unit) }
        // The result is ignored, so after 4 seconds createGroup goes ahead even if removal never
        // reported back.
        withTimeoutOrNull(4_000L) { d.await() }
    }

    companion object { const val DEFAULT_PORT = 8899 }
}
