package link.bbata.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import link.bbata.Prefs
import link.bbata.identity.Identity
import link.bbata.protocol.BBATA_RX_UUID

class BleTransport(
    private val ctx: Context,
    private val identity: Identity,
    private val scope: CoroutineScope,
) {
    companion object {
        // 광고의 제조사 데이터에 에페메랄 ID를 싣는 키.
        private const val MANUFACTURER_ID = 0xFFFF
        /**
         * Android advertising intervals are counted in 0.625 ms units, so 1600 is 1000 ms.
         */
        private const val ADV_INTERVAL_UNITS = 1600
        private const val KEEPALIVE_MS = 8_000L
        private const val PEER_TTL_MS = 60_000L
        private const val HANDSHAKE_TIMEOUT_MS = 12_000L
        private const val FROZEN_GAP_MS = 90_000L
        private const val RECONNECT_MAX_MS = 16_000L
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private const val EPH_ROTATE_MS = 15 * 60 * 1000L
        private const val CALL_QUEUE_MAX = 24
        private const val BLE_IDLE_WHEN_LAN_MS = 60_000L
        private const val BLE_IDLE_WHEN_LAN_EMERGENCY_MS = 20_000L
        private const val RELAY_REDIAL_MS = 1_500L
        private const val MAX_CONNECT_FAILS = 4
        private const val VIDEO_DROP_QUEUE = 25
        private const val SCAN_ON_MS  = 6_000L
        private const val SCAN_OFF_MS  = 10_000L

        /**
         * 4 bytes give 2^32 possible ephemeral IDs.
         */
        private fun randomEph(): ByteArray {
            val bytes = ByteArray(4)
            SecureRandom().nextBytes(bytes)
            return bytes
        }
    }

    /**
     * The safe cast gives null when the service is missing. adapter is then null, and isReady
     * reads false.
     */
    private val btManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers
    private val peersLock = Any()
    /**
     * With no replay, an emission made while nobody is collecting is lost. The 64 extra slots let
     * a collector fall behind that far before the buffer fills.
     */
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<TransportEvent> = _events
    private val _frozenSeconds = MutableStateFlow(0L)
    val frozenSeconds: StateFlow<Long> = _frozenSeconds
    private val _profile = MutableStateFlow(PowerProfile.NORMAL)
    val profile: StateFlow<PowerProfile> = _profile
    private val running = AtomicBoolean(false)
    // address → PeerLink
    private val links = Collections.synchronizedMap(LinkedHashMap<String, PeerLink>())
    private val incoming = Collections.synchronizedMap(HashMap<String, IncomingFile>())
    private val resumeOffsets = Collections.synchronizedMap(HashMap<String, Long>())
    private val xferDir by lazy { File(ctx.filesDir, "xfer").also { it.mkdirs() } }
    private val bulk = WifiBulkLink(ctx)
    // 파일에 저장된 16자 LAN ID를 재사용하고, 없거나 형식이 다르면 새로 만들어 저장한다.
    private val lanId: String by lazy {
        val f = File(ctx.filesDir, "lanid")
        // A read failure counts as no stored ID. A failed write is ignored too, so each new
        // instance may produce a different ID.
        val existing = runCatching { if (f.exists()) f.readText().trim() else null }.getOrNull()
        if (existing != null && existing.length == 16) existing
        else Identity.hex(ByteArray(8).also { SecureRandom().nextBytes(it) }).also { runCatching { f.writeText(it) } }
    }
    /**
     * lanId is read through a lambda, so the lazy ID is only loaded or created when LanDiscovery
     * asks for it.
     */
    private val lan = LanDiscovery(ctx, { lanId }, { sock -> onLanAccepted(sock) }, { host, port, _ -> onLanDial(host, port) }) { emit(TransportEvent.Log(it)) }
    private val lanTargets = java.util.concurrent.ConcurrentHashMap<String, Pair<String, Int>>()
    private val lanDialing = Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    private val relayDialing = Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    private val relayDialArgs = java.util.concurrent.ConcurrentHashMap<String, RelayTarget>()
    private val parkedRelay = Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<Socket, Boolean>())

    // address → 연결 실패 횟수
    private val connectFails = java.util.concurrent.ConcurrentHashMap<String, Int>()

    private val _bulkState = MutableStateFlow<String?>(null)
    val bulkState: StateFlow<String?> = _bulkState
    @Volatile
    private var videoDropped = 0
    private var scanning = false

    private var lastNetDesc = ""
    @Volatile
    private var callActive = false
    private var loopJob: Job? = null
    @Volatile
    private var ephId = randomEph()
    @Volatile
    private var bulkSocket: Socket? = null

    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var advSet: AdvertisingSet? = null
    private var gattServer: BluetoothGattServer? = null
    private var txChar: BluetoothGattCharacteristic? = null
    @Volatile
    private var selfActive = false

    private val advSetCb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            // advSet is stored even on failure, when it may be null.
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
                emit(TransportEvent.Log("광고 실패 status=$status"))
            advSet = set
        }
    }

    @Suppress("DEPRECATION")
    private val legacyAdvCb = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            emit(TransportEvent.Log("광고 실패 code=$errorCode"))
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val dev = result.device ?: return
            val eph = result.scanRecord
                ?.getManufacturerSpecificData(MANUFACTURER_ID)
            onSeen(dev, eph, result.rssi)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Batched results reuse the single-result path, with callback type 0.
            results?.forEach { onScanResult(0, it) }
        }
        override fun onScanFailed(errorCode: Int) {
            emit(TransportEvent.Log("스캔 실패 code=$errorCode"))
        }
    }

    // GATT 서버 쪽 이벤트를 주소별 PeerLink로 넘긴다.
    private val serverCb = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> dropLink(device.address)
                BluetoothProfile.STATE_CONNECTED -> {
                    // getOrPut on a synchronized map is not atomic by itself. Holding the map's
                    // lock here stops two callbacks for the same address from each creating a
                    // PeerLink.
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
            // The response goes out before the UUID check, so the remote side is never left
            // waiting on a pending request. Writes to any other characteristic are still
            // acknowledged with success, then dropped.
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
            // The value written is not inspected. Any descriptor write from a device with a link
            // is passed on as notifications being enabled.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            val link = synchronized(links) { links[device.address] }
            link?.onServerNotifyEnabled()
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val link = synchronized(links) { links[device.address] }
            link?.onWriteComplete()
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            val link = synchronized(links) { links[device.address] }
            link?.setMtu(mtu)
        }
    }

    private val recentDrops = Collections.synchronizedMap(HashMap<String, Long>())
    private val prefs by lazy { Prefs(ctx) }

    // 값이 바뀌었을 때만 모든 링크에 presence를 보낸다.
    fun setSelfActive(active: Boolean) {
        // Repeating the current value is a no-op, so links only hear about real changes.
        if (selfActive == active) return
        selfActive = active
        // Iterating a synchronized map needs its lock, so a copy is taken under the lock. Presence
        // is then sent outside it, so slow sends don't block other callbacks that use links.
        val snapshot = synchronized(links) { links.values.toList() }
        snapshot.forEach { it.sendPresence(active) }
    }

    /**
     * Any exception from the query counts as unsupported.
     */
    private val extendedSupported: Boolean
        get() = runCatching { adapter?.isLeExtendedAdvertisingSupported == true }.getOrDefault(false)

    val isReady: Boolean
        get() = adapter?.isEnabled == true
}
