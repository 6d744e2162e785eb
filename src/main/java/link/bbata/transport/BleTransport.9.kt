package link.bbata.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.util.Log
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import link.bbata.Dbg
import link.bbata.crypto.Session
import link.bbata.identity.Identity
import link.bbata.protocol.FrameType
import link.bbata.protocol.Hello
import link.bbata.protocol.Wire
import link.bbata.protocol.wireJson

class BleTransport(private val ctx: Context, private val identity: Identity, private val lan: LanDiscovery) {

    companion object {
        /** 런타임 임의 4바이트 별칭. */
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    private var gattServer: BluetoothGattServer? = null
    private var txChar: BluetoothGattCharacteristic? = null
    /** 이 단말의 ephemeral BLE 별칭(런타임 임의 4바이트, 영속X). */
    @Volatile private var ephId: ByteArray = randomEph()

    // ======================================================================
    // PeerLink
    // ======================================================================

    inner class PeerLink(
        private val address: String,
        private val initiator: Boolean,
        private val reassembler: Wire.Reassembler,
        private val clientCb: BluetoothGattCallback,
    ) {
        var session: Session? = null
            private set
        // Starts at the default BLE ATT MTU of 23.
        var mtu = 23
        private var gatt: BluetoothGatt? = null          // 클라이언트 쪽 GATT
        internal var clientRxChar: BluetoothGattCharacteristic? = null // 클라이언트 쪽 RX 특성
        private var serverDevice: BluetoothDevice? = null // 서버가 본 상대 디바이스
        private var sock: Socket? = null                 // TCP 소켓(lan:/net: 주소일 때)
        internal var sockOut: OutputStream? = null
        private var readThread: Thread? = null
        private var ephPrivate: ByteArray? = null
        private var helloSent = false

        /** 내가 이 피어에 최근에 성공적으로 전송한 시각(쓰기/indicate ok). */
        @Volatile var lastWriteOkMs: Long = 0
        val isLan get() = address.startsWith("lan:")
        /** TCP(lan: 또는 net: 주소) 전송 여부. */
        val isTcp get() = address.startsWith("lan:") || address.startsWith("net:")
        // Live if any one of the TCP, GATT client or GATT server paths is usable.
        fun isLive(): Boolean = sock?.let { it.isConnected && !it.isClosed } == true || (gatt != null && clientRxChar != null) ||
                (serverDevice != null && txChar != null && gattServer != null)

        fun connectAsClient(dev: BluetoothDevice) {
            // autoConnect false makes a direct attempt; TRANSPORT_LE forces LE on dual-mode
            // devices.
            gatt = dev.connectGatt(ctx, false, clientCb, BluetoothDevice.TRANSPORT_LE)
        }

        /** 맺은 TCP 소켓을 데이터 링크로 장착하고 읽기 루프를 시작한다. */
        fun attachSocket(s: Socket) {
            sock = s
            mtu = 16387
            // If getting the stream fails, sockOut stays null.
            try { sockOut = s.getOutputStream() } catch (_: Throwable) {}
            val thread = Thread({
                val buf = ByteArray(65536)
                val input = runCatching { s.getInputStream() }.getOrNull()
                var reason = "EOF"
                while (input != null && !s.isClosed) {
                    val r = runCatching { input.read(buf) }
                    val ex = r.exceptionOrNull()
                    // A read exception counts as -1 and keeps its text as the reason, so the loop
                    // ends the same way as on EOF.
                    val n = if (ex == null) r.getOrThrow() else { reason = "예외: ${ex.javaClass.simpleName} ${ex.message}"; -1 }
                    if (n <= 0) {
                        // -1 from a successful read means the peer closed the stream. Zero also
                        // ends the loop, keeping the earlier reason.
                        if (n == -1 && r.isSuccess) reason = "상대가 닫음(EOF)"
                        break
                    }
                    // The buffer is reused by the next read, so only the n bytes read are handed
                    // on, as a fresh array.
                    onChunk(buf.copyOf(n))
                }
                Dbg.i("BBata/BLE","LAN 읽기 종료 addr=$address 사유=$reason")
                // This runs however the loop ended, so every exit of the reader tears the link
                // down.
                dropLink(address, "읽기종료:$reason")
            }, "bbata-lan-rx").apply { isDaemon = true }
            thread.start(); readThread = thread
            if (initiator) sendHello()   // TCP 클라이언트가 hello 선공
        }

        fun attachServerSide(dev: BluetoothDevice) { serverDevice = dev }
        fun onServerNotifyEnabled() {}

        fun sendHello() {
            // The flag is set before sending, so repeated calls send HELLO at most once per link.
            if (helloSent) return
            helloSent = true
            val (hello, priv) = Session.createHello(identity, LinkCapabilities.of(ctx).advertised(), Identity.hex(ephId), lan.listenPort())
            ephPrivate = priv
            // Hello를 JSON으로 직렬화해 UTF-8 바이트로 enqueueFrame에 전달
            val payload = wireJson.encodeToString(Hello.serializer(), hello).toByteArray(Charsets.UTF_8)
            enqueueFrame(FrameType.HELLO, payload)
        }

        /** 들어온 바이트를 프레임으로 복원하고 처리한다(레이트 가드 포함). */
        fun onChunk(chunk: ByteArray) {
            Log.i("BBata/BLE", "recv ${chunk.size}B addr=$address")
            // The rate check runs before anything is reassembled, so a chunk over the limit is
            // never parsed; the link is dropped instead.
            if (!rateOk()) {
                Dbg.w("BBata/BLE","레이트 리밋 초과 addr=$address")
                emit(TransportEvent.Log("레이트 리밋 초과 -> 연결 해제"))
                dropLink(address, "레이트리밋"); return
            }
            // Any exception from feed drops the whole link, and no frame from that chunk is
            // handled.
            runCatching { reassembler.feed(chunk) }
                .onSuccess { frames -> for ((ft, p) in frames) handleFrame(ft, p) }
                .onFailure {
                    Dbg.w("BBata/BLE","프레임 오류 addr=$address ${it.message}")
                    emit(TransportEvent.Log("프레임 오류: ${it.message}")); dropLink(address, "프레임오류")
                }
        }
    }
}
