package link.bbata.transport

import android.bluetooth.BluetoothGattServer
import android.content.Context
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import link.bbata.Dbg

/**
 * BLE + LAN 피어 전송.
 * GATT 서버와 광고를 띄우고, 전원 프로파일에 맞춘 스캔 듀티사이클을 돌리며,
 * 링크 핑과 동결(시계 점프) 관측을 함께 수행한다.
 */
class BleTransport(context: Context) {
    private val adapter = context.bbtPlatform.bluetoothAdapter
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)
    private var loopJob: Job? = null

    /** 링크 id -> PeerLink. LAN 링크는 "lan:" 접두사를 쓴다. */
    private val links = mutableMapOf<String, PeerLink>()
    private var gattServer: BluetoothGattServer? = null

    // 현재 전원 프로파일
    private val _profile = MutableStateFlow(PowerProfile.NORMAL_BLE)

    private val lan = LanDiscovery(context) { ev -> emit(ev) }

    // 마지막 동결 길이(초). 30초 주기 점검 사이가 90초를 넘게 벌어지면 갱신된다.
    private val _frozenSeconds = MutableStateFlow(0L)

    fun start() {
        // Only the first call starts the loops; later calls return until running is cleared.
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
            var last = System.currentTimeMillis()
            while (isActive && running.get()) {
                delay(30_000)
                val now = System.currentTimeMillis()
                // The gap is measured between wall-clock readings. With a 30 s delay it is
                // normally about 30000, so anything over 90000 means at least two periods were
                // missed (185000 is logged as 185 s).
                val gap = now - last
                last = now
                // 상태 한 줄 — 프로파일과 링크 목록
                val snapshot = synchronized(links) {
                    links.entries.joinToString(", ") { (k, l) ->
                        "$k[live=${l.isLive} sess=${l.session != null}]"
                    }
                }
                Dbg.i("BBata/BLE",
                    "상태 프로파일=${_profile.value.label} 링크=${snapshot.ifEmpty { "없음" }}" +
                    if (gap > 90_000) " ※동결 ${gap / 1000}초" else "")
                if (gap > 90_000) {
                    _frozenSeconds.value = gap / 1000
                    emit(TransportEvent.Log("기기가 앱을 ${gap / 1000}초간 재웠습니다"))
                }
            }
        }
        // 라이브니스 핑 — 8초마다 모든 링크에 핑
        scope.launch {
            while (isActive && running.get()) {
                delay(8_000)
                // The copy is taken under the lock, so ping() runs without holding links.
                val peers = synchronized(links) { links.values.toList() }
                peers.forEach { it.ping() }
            }
        }
        // 본루프: 프로파일 갱신 + 스캔 듀티사이클
        loopJob = scope.launch {
            var idleMs = 0L
            while (isActive && running.get()) {
                updateProfile()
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
                if (gattServer == null) {
                    emit(TransportEvent.Log("블루투스가 켜졌습니다"))
                    startGattServer(); startAdvertising()
                }
                val p = _profile.value

                // 살아 있는 LAN 세션이 있으면 BLE 스캔을 건너뛴다
                val hasLiveLan = synchronized(links) {
                    links.any { (id, pl) -> id.startsWith("lan:") && pl.isLive && pl.session != null }
                }

                // The emergency profile rechecks LAN liveness three times as often.
                val idleWindow = if (p.isEmergency) 20_000L else 60_000L
                if (hasLiveLan) {
                    delay(idleWindow)
                    // Idle time also accrues while scanning is skipped, but the 15-minute check
                    // only runs after a scan cycle, so rotation can happen on the first scan after
                    // the LAN session drops.
                    idleMs += idleWindow
                    // 스캔은 쉬되 오래된 피어는 정리한다
                    pruneStalePeers()
                    if (!lan.onWifi()) lan.stop()
                    continue
                }

                startScan(); delay(p.scanOnMs); stopScan()
                delay(p.scanOffMs)
                idleMs += p.scanOnMs + p.scanOffMs

                // 15분마다, 연결된 링크가 하나도 없을 때만 광고 eph_id 를 회전한다
                if (idleMs >= 15 * 60_000L) {
                    // The counter is reset even when links exist and rotation is skipped, so the
                    // next attempt comes another 15 minutes later.
                    idleMs = 0L
                    // Any link blocks rotation, including "lan:" links.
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

    companion object {
        /** 4바이트 무작위 임시 id. */
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }
}
