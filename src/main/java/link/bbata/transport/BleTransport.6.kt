package link.bbata.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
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
import android.os.ParcelUuid
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import link.bbata.Dbg
import link.bbata.Prefs
import link.bbata.identity.Identity
import link.bbata.protocol.BBATA_RX_UUID
import link.bbata.protocol.BBATA_SERVICE_UUID
import link.bbata.protocol.BBATA_TX_UUID
import link.bbata.protocol.CCC_DESCRIPTOR_UUID

class BleTransport(private val ctx: Context) {

    companion object {
        /**
         * This is 4 random bytes, sent as manufacturer data and compared to decide which side
         * initiates.
         */
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    private val btManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    private val peersLock = Any()
    @Volatile
    private var ephId: ByteArray = randomEph()
    private val _profile = MutableStateFlow(PowerProfile.forMode(Prefs(ctx).load().powerMode))
    private val links = Collections.synchronizedMap(HashMap<String, PeerLink>())
    private val prefs: Prefs by lazy { Prefs(ctx) }

    private var gattServer: BluetoothGattServer? = null
    private var txChar: BluetoothGattCharacteristic? = null
    private var advSet: AdvertisingSet? = null
    private var scanning = false

    private val advSetCb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(s: AdvertisingSet?, txPower: Int, status: Int) {
            advSet = s
            Dbg.i("BBata/BLE", "광고 작업 시작 status=$status")
        }
    }

    private val legacyAdvCb = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            emit(TransportEvent.Log("레거시 광고 실패 $errorCode"))
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onSeen(result.device, Advertise.extract(result), result.rssi)
        }

        override fun onScanFailed(errorCode: Int) {
            Dbg.i("BBata/BLE", "BLE 스캔 실패 $errorCode")
        }
    }

    private val serverCb = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Dbg.i("BBata/BLE", "GATT 서버 연결 상태 ${device.address} s=$status → $newState")
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            val raw = value ?: return
            var link: PeerLink? = null
            synchronized(links) { link = links[device.address] }
            link?.asGatClient()?.onRxWrite(raw, offset)
            // Success is acknowledged even when no link exists for the device. Errors from
            // sendResponse are swallowed.
            if (responseNeeded) {
                try {
                    gattServer?.sendResponse(
                        device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null
                    )
                } catch (_: Throwable) {
                }
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Any descriptor write is acknowledged, but only the CCC descriptor starts the client
            // link.
            if (descriptor.uuid == CCC_DESCRIPTOR_UUID) {
                var link: PeerLink? = null
                synchronized(links) { link = links[device.address] }
                link?.asGatClient()?.onCccdEnabled()
            }
            if (responseNeeded) {
                try {
                    gattServer?.sendResponse(
                        device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null
                    )
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Any exception from the capability query is treated as no extended support.
     */
    private val extendedSupported: Boolean
        get() = try {
            adapter?.isLeExtendedAdvertisingSupported == true
        } catch (_: Throwable) { false }

    private fun buildAdvertiseData(): AdvertiseData =
        AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(BBATA_SERVICE_UUID))
            .addManufacturerData(0xFFFF, ephId)
            .build()

    private fun startAdvertising() {
        val adp = adapter ?: return
        val adv = adp.bluetoothLeAdvertiser ?: return
        val data = buildAdvertiseData()
        if (extendedSupported) {
            // The legacy PDU mode is kept even on hardware that supports extended advertising. For
            // example, 1000 ms × 8 / 5 = 1600 units, and the clamp floor of 160 units is 100 ms.
            val p = AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(true)
                .setScannable(true)
                // 프로파일 간격(ms)을 0.625ms 단위로 변환
                .setInterval((_profile.value.advIntervalMs * 8 / 5).coerceIn(160, 16777215))
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
                .build()
            // If the advertising-set API throws, the same data is advertised through the legacy
            // API instead.
            try { adv.startAdvertisingSet(p, data, null, null, null, advSetCb) } catch (t: Throwable) {
                emit(TransportEvent.Log("광고셋 예외, 레거시 API 로 폴백: ${t.message}"))
                startLegacyAdvertising(adv, data)
            }
        } else {
            startLegacyAdvertising(adv, data)
        }
    }

    private fun startLegacyAdvertising(adv: BluetoothLeAdvertiser, data: AdvertiseData) {
        // Emergency profiles advertise in balanced mode, and all others use low power.
        val s = AdvertiseSettings.Builder()
            .setAdvertiseMode(if (_profile.value.isEmergency()) AdvertiseSettings.ADVERTISE_MODE_BALANCED else AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()
        try { adv.startAdvertising(s, data, legacyAdvCb) } catch (t: Throwable) {
            emit(TransportEvent.Log("레거시광고 예외: ${t.message}"))
        }
    }

    private fun stopAdvertising() {
        val adv = adapter?.bluetoothLeAdvertiser ?: return
        // Either path may have been used, so both stops are attempted. Their failures are ignored.
        try { if (advSet != null) adv.stopAdvertisingSet(advSetCb) } catch (_: Throwable) {}
        try { adv.stopAdvertising(legacyAdvCb) } catch (_: Throwable) {}
        advSet = null
    }

    /**
     * The new ID is assigned before the restart because the advertise data is only built when
     * advertising starts.
     */
    private fun rotateEphemeralId() {
        ephId = randomEph()
        stopAdvertising()
        startAdvertising()
    }

    private fun startScan() {
        // The flag is only set once startScan succeeds, so a failed start can be retried.
        if (scanning) return
        val adp = adapter ?: return
        val sc = adp.bluetoothLeScanner ?: return
        val sb = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        // On extended-capable adapters the scan also accepts non-legacy advertisements on all
        // supported PHYs.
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
        val ephHex = eph?.let { Identity.hex(it) } ?: "?"
        // 같은 임시 ID 로 이미 세션이 열린 링크가 있으면 RSSI 와 시각만 갱신
        val known = synchronized(links) { links.values.firstOrNull { it.session?.peerEphId == ephHex && ephHex != "?" } }
        if (known != null) {
            update(known.address) { it.copy(rssi = rssi, lastSeen = now) }
            return
        }
        // The read-modify-write of the peer list happens under peersLock so concurrent sightings
        // are not lost.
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
        // A link is registered before connectAsClient, so a repeat sighting of the same address
        // stops here. If the ephemeral IDs are equal, neither side connects.
        if (synchronized(links) { links.containsKey(dev.address) }) return
        val cap = _profile.value.maxLinks
        if (synchronized(links) { links.size } >= cap) return
        // 임시 ID 가 작은 쪽만 클라이언트로 연결을 시작
        val mine = Identity.hex(ephId); val yrs = theirEph?.let { Identity.hex(it) } ?: return
        if (mine.compareTo(yrs) >= 0) return
        update(dev.address) { it.copy(state = PeerState.CONNECTING) }
        val l = PeerLink(address = dev.address, iStarted = true)
        // The link is stored before the connection starts, so callbacks for this address can find
        // it.
        synchronized(links) { links[dev.address] = l }
        l.connectAsClient(dev)
    }

    private fun pruneStalePeers() {
        val cutoff = System.currentTimeMillis() - 60_000
        synchronized(peersLock) {
            val cur = _peers.value
            // Peers with an open link are kept even when they have not been seen within 60
            // seconds. This lock order is peersLock, then links.
            val filtered = cur.filter { p -> p.lastSeen > cutoff || synchronized(links) { links.containsKey(p.address) } }
            if (filtered.size != cur.size) _peers.value = filtered
        }
    }

    private fun startGattServer() {
        // A missing GATT server is not fatal, and BLE scanning and advertising still go ahead.
        val srv = try { btManager?.openGattServer(ctx, serverCb) } catch (_: Throwable) { null }
        if (srv == null) { emit(TransportEvent.Log("GATT 서버 열기 실패 - 같은 와이파이 연결은 계속됩니다")); return }
        gattServer = srv
        val svc = BluetoothGattService(BBATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // TX is notify-only, so the CCC descriptor is what lets the remote enable notifications.
        // RX accepts both acknowledged and unacknowledged writes.
        val tx = BluetoothGattCharacteristic(BBATA_TX_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val rx = BluetoothGattCharacteristic(BBATA_RX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        svc.addCharacteristic(tx); svc.addCharacteristic(rx)
        txChar = tx
        try { srv.addService(svc) } catch (t: Throwable) { emit(TransportEvent.Log("GATT 서비스 등록 실패: ${t.message}")) }
    }

    private fun onLanAccepted(sock: java.net.Socket) {
        val remote = sock.inetAddress ?: return
        val host = remote.hostAddress ?: return
        val addr = "lan:$host:${sock.port}"
        // Keys include the remote port, so a second socket from the same host on another port is
        // caught by the host-level check and closed.
        if (synchronized(links) { links.containsKey(addr) } || hasLiveLanLinkToHost(host)) {
            try { sock.close() } catch (_: Throwable) {}
            return // 이 호스트에 살아 있는 링크가 이미 있음
        }
        val l = PeerLink(address = addr, iStarted = false)
        synchronized(links) { links[addr] = l }
        l.attachSocket(sock)
        Dbg.i("BBata/BLE", "LAN 연결 수신 $addr"); emit(TransportEvent.Log("LAN 연결 수신: $host"))
    }

    private fun hasLiveLanLinkToHost(host: String): Boolean =
        synchronized(links) {
            // A LAN link only counts if it is live and has a session. A dead or unauthenticated
            // one does not block a new socket.
            links.any { (a, l) -> a.startsWith("lan:$host:") && l.isLive() && l.session != null }
        }

}
