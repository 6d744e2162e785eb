package link.bbata.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Build
import android.util.Log
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import link.bbata.Dbg
import link.bbata.crypto.Session
import link.bbata.identity.Identity
import link.bbata.protocol.FrameType
import link.bbata.protocol.Hello
import link.bbata.protocol.Presence
import link.bbata.protocol.Wire
import link.bbata.protocol.wireJson

/**
 * 폰↔폰 전송. BLE GATT 또는 LAN 소켓 링크 위에 암호화 세션을 세우고
 * 메시지·프레즌스 프레임을 주고받는다.
 */
@Suppress("MissingPermission")
@SuppressLint("MissingPermission")
class BleTransport(
    private val identity: Identity,
    private val scope: CoroutineScope,
) {
    companion object {
        private fun randomEph(): ByteArray = ByteArray(4).also { SecureRandom().nextBytes(it) }
    }

    private var gattServer: BluetoothGattServer? = null
    @Volatile private var selfActive = false
    private var txChar: BluetoothGattCharacteristic? = null
    private val links: MutableMap<String, PeerLink> = Collections.synchronizedMap(HashMap())
    private val connectFails = ConcurrentHashMap<String, Int>()

    /** 한 상대와의 링크 하나 (BLE GATT 클라이언트/서버 또는 LAN 소켓). */
    internal inner class PeerLink(
        val address: String,
        private val initiator: Boolean,
        private val reassembler: Wire.Reassembler,
    ) {
        var gatt: BluetoothGatt? = null
        var clientRxChar: BluetoothGattCharacteristic? = null
        var serverDevice: BluetoothDevice? = null
        var session: Session? = null
        val outQueue = ArrayDeque<ByteArray>() // 보내려고 대기 중인 청크들
        var writing = false              // 청크 하나가 전송 중인지
        var sock: Socket? = null
        var sockOut: OutputStream? = null
        var readThread: Thread? = null
        fun hasSocket() = sock != null

        // 마지막으로 쓰기에 성공한 시각(ms)
        @Volatile var lastWriteOkMs: Long = 0

        private var ephPrivate: ByteArray? = null
        private var mtu = 0

        // 1초 윈도당 프레임 수 상한 (TCP 는 상한이 높다)
        private var windowStart = 0L
        private var framesInWindow = 0
        // Counts frames in a one-second window. The counter resets only after more than 1000 ms
        // have passed, and it grows even past the cap, so with a cap of 250 the 251st frame in a
        // window returns false.
        private fun rateOk(): Boolean {
            val now = System.currentTimeMillis()
            if (now - windowStart > 1000) { windowStart = now; framesInWindow = 0 }
            val cap = if (isTcp) 1000 else 250
            framesInWindow++
            return framesInWindow <= cap
        }

        private fun parseHello(payload: ByteArray): Hello? = try {
            wireJson.decodeFromString(Hello.serializer(), String(payload, Charsets.UTF_8))
        } catch (_: Throwable) { null }

        private fun openSession(theirHello: Hello, initiator: Boolean) {
            if (session != null) return // 이미 세션이 있다
            // Without an ephemeral private key no session can be opened yet.
            val priv = ephPrivate ?: return
            val s = Session.accept(priv, theirHello, initiator) ?: run {
                Dbg.w("BBata/BLE", "서명 검증 실패 addr=$address")
                emit(TransportEvent.Log("핸드쉐이크 서명 검증 실패 -> 연결 거부"))
                update(address) { it.copy(state = PeerState.FAILED) }
                dropLink(address, "서명검증실패")
                return
            }
            // The handshake reached our own identity key, so this link loops back to this device.
            if (s.peerIdentityKey.contentEquals(identity.publicKey)) {
                Dbg.i("BBata/BLE", "나 자신과 연결됨 -> 끊는다 addr=$address")
                dropLink(address, "자기자신")
                return
            }
            // The session is set before the LAN check and cleared again if the BLE link gives way
            // to LAN.
            session = s
            connectFails.remove(address)
            val idHex = Identity.hex(s.peerIdentityKey)
            // 같은 상대와 LAN 링크가 이미 살아 있으면 BLE 링크는 접는다
            if (!isLan && hasLiveLanLink(idHex, address)) {
                Dbg.i("BBata/BLE", "LAN 우선 - BLE 링크를 접는다 addr=$address")
                session = null
                dropLink(address, "LAN우선")
                return
            }
            // 중복 정리: 같은 아이덴티티가 이미 다른 링크 있으면 그쪽은 접는다
            val stale = synchronized(links) {
                // Iterating a synchronizedMap needs the map's own lock. The current address is
                // excluded so the new link is never dropped here.
                links.entries.filter { (a, l) -> a != address && l.session?.peerIdentityKey?.let { Identity.hex(it) } == idHex }
                    .map { it.key }
            }
            for (a in stale) { Dbg.i("BBata/BLE", "중복 링크 정리 addr=$a (새 링크 $address 때문)"); dropLink(a, "중복정리") }

            val peer = mergePeerOnSession(address, s)
            // This must come after session is assigned, because sendPresence does nothing without
            // a session.
            sendPresence(selfActive)
            if (peer != null) emit(TransportEvent.Ready(peer))
            Dbg.i("BBata/BLE", "세션 수립 addr=$address 상대=${s.peerName} v${s.peerVersion}")
            emit(TransportEvent.Log("세션 수립: ${s.peerName}"))
            rememberEndpoint(address, s)
        }

        /** 파일 프레임 전송. 상대 peerVersion 이 이 프레임 종류의 최소 버전보다
         *  낮으면 보내지 않는다. 큐에 올렸을 때만 true. */
        fun sendFileFrame(type: FrameType, body: ByteArray): Boolean {
            val s = session ?: return false
            if (!isLive) return false
            if (s.peerVersion < minVersionFor(type)) {
                Log.i(
                    "BBata/BLE",
                    "구버전 상대라 $type 생략 (peerVer=${s.peerVersion})"
                )
                return false
            }
            enqueueFrame(type, s.seal(body))
            return true
        }

        /** 대기열에 남은 청크 수. */
        fun outQueueDepth(): Int = synchronized(outQueue) { outQueue.size }

        fun ping() {
            if (session == null) return // 핸드쉐이크 전엔 보낼 세션도 없다
            if (!isLive) { dropLink(address, "킵얼라이브-죽은링크"); return }
            // 대기열이 비어 있을 때만 핑을 보낸다
            val backlogged = synchronized(outQueue) { outQueue.isNotEmpty() }
            // Skips the ping while chunks are pending, so pings don't pile up behind a backlog.
            if (backlogged) return
            enqueueFrame(FrameType.PING, ByteArray(0))
        }

        fun sendPresence(active: Boolean) {
            val s = session ?: return
            val body = wireJson.encodeToString(Presence.serializer(), Presence(active, System.currentTimeMillis()))
                .toByteArray(Charsets.UTF_8)
            enqueueFrame(FrameType.PRESENCE, s.seal(body))
        }

        fun sendSealed(plaintext: ByteArray): Boolean {
            val s = session ?: return false
            // Plaintext over 4096 bytes is refused and nothing is queued.
            if (plaintext.size > 4096) return false
            Log.i("BBata/BLE", "sendSealed addr=$address role=${if (initiator) "client" else "server"} bytes=${plaintext.size}")
            enqueueFrame(FrameType.SEALED, s.seal(plaintext))
            return true // true = 큐에 올라감
        }

        // Splits the encoded frame into chunks of at most the chunk size. For example, a 50-byte
        // frame with size 20 gives chunks of 20, 20 and 10. They are added under one lock, so
        // chunks of one frame are never interleaved with another frame's.
        private fun enqueueFrame(type: FrameType, payload: ByteArray) {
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

        // At most one chunk is in flight. The writing flag stays true until onWriteComplete clears
        // it, and only then does the next chunk go out, so chunks leave in queue order.
        internal fun pump() {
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
            if (sock != null) { writeChunkLan(next); return }
            val ok = writeChunk(next)
            if (ok) lastWriteOkMs = System.currentTimeMillis()
            Log.i("BBata/BLE", "write ${next.size}B ok=$ok live=$isLive queue=${outQueue.size}")
            // A failed BLE write puts the chunk back at the head of the queue so order is kept.
            // The retry is launched instead of recursing, so repeated failures don't grow the call
            // stack.
            if (!ok) {
                synchronized(outQueue) { writing = false }
                synchronized(outQueue) { outQueue.addFirst(next) }
                scope.launch { pump() }
            }
        }

        fun onWriteComplete() {
            // 쓰기 완료: 다음 청크를 보낸다
            synchronized(outQueue) { writing = false }
            pump()
        }

        private fun writeChunkLan(chunk: ByteArray) {
            scope.launch(Dispatchers.IO) { // 메인 안 막게
                val out = sockOut
                // This is false when sockOut is null or when write or flush throws. A LAN failure
                // drops the link rather than requeueing the chunk.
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
            Log.w("BBata/BLE", "writeChunk 실패 addr=$address ${chunk.size}B", e)
            false
        }

        private fun writeChunkRaw(chunk: ByteArray): Boolean {
            val g = gatt
            val rx = clientRxChar
            if (g != null && rx != null) {
                // On SDK 33 and above the call returns a status code compared with GATT_SUCCESS.
                // Older versions take the value from the characteristic and return a Boolean.
                return if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(rx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                else { rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; rx.value = chunk; g.writeCharacteristic(rx) }
            }
            val dev = serverDevice
            val tx = txChar
            val gs = gattServer // 내 GATT 서버
            if (dev == null && gatt == null) Log.w("BBata/BLE", "writeChunk: 보낼 채널이 없다 addr=$address")
            if (dev != null && tx != null && gs != null) {
                // Sends a notification (confirm = false), not an indication.
                return if (Build.VERSION.SDK_INT >= 33) gs.notifyCharacteristicChanged(dev, tx, false, chunk) == BluetoothGatt.GATT_SUCCESS
                else { tx.value = chunk; gs.notifyCharacteristicChanged(dev, tx, false) }
            }
            // Neither a client nor a server channel is ready.
            return false
        }

        fun close() {
            // Each close step is wrapped on its own, so one failure doesn't skip the rest.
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
            // Dropping partial reassembly state keeps a half-received frame from leaking into a
            // later link.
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
