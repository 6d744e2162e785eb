/*
 * Advertises this device over DNS-SD on a WiFi or Ethernet network, finds peers advertising the
 * same service type, and hands TCP sockets or dial targets to the caller. start() binds a server
 * socket on a free port, launches an accept thread and a resolve thread, then registers "bbata-"
 * plus the self id and begins discovery. Discovery callbacks filter and rate-limit found services
 * into a queue, which the resolve thread works through one at a time before deciding whether to
 * call onDial. The running flag, seen, resolvedHosts and the queue are shared between NSD callback
 * threads and both workers, and stop() resets them all.
 */
package link.bbata.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import link.bbata.Dbg

private const val TAG = "BBata/Lan"

/**
 * Used for both registration and discovery, so peers only see each other when they use exactly
 * this type string.
 */
const val LAN_SERVICE_TYPE = "_bbatalink._tcp."

const val LAN_ADDR_PREFIX = "lan:"

/**
 * mDNS(`_bbatalink._tcp`) 기반 같은 WiFi 피어 발견 + 단일 TCP 다이얼.
 *
 * Tie-breaker: `selfLanId > theirLanId` 일 때만 outgoing dial. 동점(자기 자신 같이 등장) 도 무시 → 한 번의
 * 양방향 연결은 한쪽(lanId 가 큰 쪽)만 dial.
 *
 * 셀룰러 차단: WiFi/Ethernet 검증(`onWifi`) 통과 못 하면 start() 자체를 건너뜀.
 *
 * stop() 으로 register/discovery listener/accept thread 정리.
 */
class LanDiscovery(
    private val ctx: Context,
    private val selfLanId: () -> String,
    private val onAccepted: (Socket) -> Unit,
    private val onDial: (host: String, port: Int, theirLanId: String) -> Unit,
    private val onLog: (String) -> Unit
) {
    /**
     * Null when the system offers no NSD service; start() then returns at once and isSupported
     * reports false.
     */
    private val nsd: NsdManager? = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private val cm: ConnectivityManager =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Guards start/stop through compareAndSet so repeated calls are no-ops, and is the loop
     * condition for both worker threads.
     */
    private val running = AtomicBoolean(false)
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var resolveThread: Thread? = null
    private var regListener: NsdManager.RegistrationListener? = null
    private var discListener: NsdManager.DiscoveryListener? = null

    /** discovery 가 발견한 service 이름 → 최근 발견 시각. 같은 service 가 짧게 두 번 떠도 한 번만 다이얼. */
    private val seen = ConcurrentHashMap<String, Long>()
    /** 한 번에 한 resolve 만 처리하는 resolver queue. */
    private val resolveQueue = LinkedBlockingQueue<NsdServiceInfo>()
    /** 이미 다이얼한 (host → service 이름) — 중복 onDial 방지. */
    private val resolvedHosts = ConcurrentHashMap<String, String>()

    val isSupported: Boolean get() = nsd != null
    /**
     * Checks only the active network, so a connected WiFi that is not the active network yields
     * false.
     */
    fun onWifi(): Boolean {
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
    val isRunning: Boolean get() = running.get()
    /**
     * Returns 0 before start, after stop, or when reading the port throws.
     */
    fun listenPort(): Int = runCatching { server?.localPort ?: 0 }.getOrDefault(0)

    /** 링크가 끊긴 host 의 resolvedHosts/seen 엔트리를 지워, SEEN_TTL_MS 만료를 기다리지 않고 다음 발견 때
     * 곧바로 다시 resolve → onDial 되게 함. resolvedHosts 에 없는 호스트는 no-op. */
    fun forget(host: String) {
        resolvedHosts.remove(host)?.let { seen.remove(it) }
    }

    fun start() {
        val m = nsd ?: return
        // The flag is claimed before the WiFi check so two concurrent start() calls cannot both
        // proceed; it is released again below so a later start() can retry.
        if (!running.compareAndSet(false, true)) return
        if (!onWifi()) {
            running.set(false)
            return
        }
        runCatching {
            val s = ServerSocket().apply {
                reuseAddress = true
                // Port 0 picks a free ephemeral port, which register() advertises so peers learn
                // it only via resolve.
                bind(InetSocketAddress(0))
            }
            server = s
            acceptThread = Thread({ acceptLoop(s) }, "bbata-lan-accept")
                .apply { isDaemon = true }
                .also { it.start() }
            resolveThread = Thread({ resolveLoop(m) }, "bbata-lan-resolve")
                .apply { isDaemon = true }
                .also { it.start() }
            register(m, s.localPort)
            discover(m)
            Dbg.i(TAG, "LAN 시작 포트=${s.localPort} 이름=bbata-${selfLanId()}")
            onLog("LAN 링크 대기 중 (포트 ${s.localPort})")
        }.onFailure {
            Log.w(TAG, "LAN 시작 실패", it)
            running.set(false)
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        Dbg.i(TAG, "LAN 중단 (onWifi=${onWifi()})")
        val m = nsd
        regListener?.let { runCatching { m?.unregisterService(it) } }
        discListener?.let { runCatching { m?.stopServiceDiscovery(it) } }
        regListener = null
        discListener = null
        // Closing the socket makes the blocking accept() fail; together with the cleared flag this
        // ends acceptLoop, which an interrupt alone would not.
        runCatching { server?.close() }
        server = null
        acceptThread?.interrupt()
        // Interrupting unblocks resolveQueue.take(), whose exception becomes null and breaks
        // resolveLoop.
        resolveThread?.interrupt()
        acceptThread = null
        resolveThread = null
        // Clearing these lets every peer be resolved and dialed again straight after a restart.
        seen.clear()
        resolvedHosts.clear()
        resolveQueue.clear()
    }

    private fun register(m: NsdManager, port: Int) {
        val info = NsdServiceInfo().apply {
            // The self id is embedded in the name so peers can recover it by stripping the
            // "bbata-" prefix.
            serviceName = "bbata-${selfLanId()}"
            serviceType = LAN_SERVICE_TYPE
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {
                Log.i(TAG, "등록됨 ${i.serviceName}")
            }
            override fun onRegistrationFailed(i: NsdServiceInfo, code: Int) {
                Log.w(TAG, "등록 실패 $code")
            }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, code: Int) {}
        }
        regListener = listener
        m.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun discover(m: NsdManager) {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) { Log.i(TAG, "탐색 시작") }
            override fun onStartDiscoveryFailed(t: String, code: Int) {
                Log.w(TAG, "탐색 시작 실패 $code")
            }
            override fun onStopDiscoveryFailed(t: String, code: Int) {}
            override fun onDiscoveryStopped(t: String) { Log.i(TAG, "탐색 중단") }

            override fun onServiceFound(info: NsdServiceInfo) {
                val name = info.serviceName ?: return
                if (!name.startsWith("bbata-")) return
                val theirId = name.removePrefix("bbata-")
                if (theirId == selfLanId()) return  // 자기 자신
                val now = System.currentTimeMillis()
                // An unseen name gives 0, so it always passes; e.g. found at t=0 it is queued,
                // found again at t=60_000 it is dropped (60_000 < 120_000), at t=130_000 it is
                // queued again.
                val last = seen[name] ?: 0L
                if (now - last < SEEN_TTL_MS) return
                seen[name] = now
                resolveQueue.offer(info)
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                // Dropping the entry on loss lets the next sighting be queued without waiting for
                // the TTL.
                info.serviceName?.let { seen.remove(it) }
            }
        }
        discListener = listener
        m.discoverServices(LAN_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun resolveLoop(m: NsdManager) {
        while (running.get()) {
            // take() blocks until work arrives; an interrupt from stop() turns into null here and
            // exits the loop.
            val info = runCatching { resolveQueue.take() }.getOrNull() ?: break
            // The latch makes the loop wait for this resolve's callback before taking the next
            // entry, so only one resolve runs at a time.
            val done = CountDownLatch(1)
            m.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, code: Int) {
                    Log.w(TAG, "resolve 실패 ${i.serviceName} code=$code")
                    // 다음 발견 때 다시 시도할 수 있게 seen 에서 빼 둠.
                    i.serviceName?.let { seen.remove(it) }
                    done.countDown()
                }
                override fun onServiceResolved(i: NsdServiceInfo) {
                    // Counted down first so the loop moves on even when one of the checks below
                    // returns early.
                    done.countDown()
                    val host = i.host?.hostAddress ?: return
                    val serviceName = i.serviceName ?: ""
                    val theirId = serviceName.removePrefix("bbata-")
                    if (theirId.isEmpty() || theirId == selfLanId()) return
                    if (isLocalAddress(host)) {
                        Log.i(TAG, "내 주소라 무시 $host")
                        return
                    }
                    val selfId = selfLanId()
                    // Lexicographic string comparison; with ids "b" and "a", the "b" side dials
                    // and the "a" side waits for an inbound accept.
                    if (selfId <= theirId) {
                        // 작은 쪽은 inbound 만 — 상대가 다이얼한다.
                        Log.i(TAG, "상대가 걸어올 차례 $theirId")
                        return
                    }
                    // Recorded before dialing so forget(host) can later map the host back to its
                    // service name and clear seen.
                    resolvedHosts[host] = serviceName
                    Log.i(TAG, "LAN 다이얼 $host:${i.port} id=$theirId")
                    onDial(host, i.port, theirId)
                }
            })
            // The 6-second timeout keeps the loop moving if no callback ever arrives; an interrupt
            // during the wait is swallowed and the loop re-checks running.
            runCatching { done.await(6, TimeUnit.SECONDS) }
        }
    }

    /**
     * Compares the textual address against every address on every interface; any exception counts
     * as not local.
     */
    private fun isLocalAddress(host: String): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().any { iface ->
            iface.inetAddresses.toList().any {
                it.hostAddress == host
            }
        }
    }.getOrDefault(false)

    private fun acceptLoop(s: ServerSocket) {
        while (running.get() && !s.isClosed) {
            // A failed accept is skipped; after stop() closes the socket, the loop condition ends
            // the thread.
            val sock = runCatching { s.accept() }.getOrNull() ?: continue
            // Socket options are best effort; if setting them fails the socket is still handed
            // over.
            runCatching {
                sock.tcpNoDelay = true
                sock.keepAlive = true
            }
            Log.i(TAG, "LAN 수신 ${sock.inetAddress?.hostAddress}")
            // Runs on the accept thread, so work done inside onAccepted delays the next accept.
            onAccepted(sock)
        }
    }

    companion object {
        private const val SEEN_TTL_MS = 120_000L

        /** 다이얼 — 주어진 host/port 로 연결한 Socket 반환. 실패 시 null. */
        fun dial(host: String, port: Int): Socket? = runCatching {
            val s = Socket()
            s.tcpNoDelay = true
            s.keepAlive = true
            // Blocks for up to 4000 ms; a timeout or any connect error yields null.
            s.connect(InetSocketAddress(host, port), 4_000)
            s
        }.getOrNull()
    }
}
