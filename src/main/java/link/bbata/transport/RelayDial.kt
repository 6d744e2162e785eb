package link.bbata.transport

import link.bbata.Dbg
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** 네트워크 주소 문자열의 접두사. */
const val NET_ADDR_PREFIX = "net:"

/**
 * 중계 접속부 — ① 접속 ② 자리 헬로 ③ 반대편 대기.
 */
object RelayDial {
    private const val TAG = "Relay"
    const val DEFAULT_HOST = "relay.example"
    const val FALLBACK_HOST = "relay-backup.example"
    const val DEFAULT_PORT = 5000
    /** 짝 대기 상한. */
    const val PAIR_WAIT_MS = 11 * 60 * 1000
    /** 짝 대기 시한: PAIR_WAIT_MS 와 UTC 자정까지 남은 시간 중 짧은 쪽, 바닥 1초. */
    internal fun pairWaitMs(nowMs: Long = System.currentTimeMillis()): Int =
        minOf(PAIR_WAIT_MS.toLong(), msUntilUtcMidnight(nowMs)).coerceAtLeast(1_000L).toInt()
    /** 다음 UTC 자정까지 남은 밀리초. */
    internal fun msUntilUtcMidnight(nowMs: Long): Long {
        val day = 86_400_000L
        // floorMod keeps the remainder non-negative, so the result lies in 1..86,400,000 ms.
        // Exactly at midnight it is a full day, never zero.
        return day - Math.floorMod(nowMs, day)
    }
    private const val HOST_MEMORY_MS = 10 * 60 * 1000L  // 마지막 성공 호스트를 이 시간 기억
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val HELLO = "BBATALINK-RELAY-1 "
    private const val PAIRED = "BBATALINK-PAIRED"
    private const val NEWLINE = 0x0A
    @Volatile private var lastGoodHost: String? = null
    @Volatile private var lastGoodAt = 0L

    /** 중계에 붙는다 — 접속→헬로→중계원 대기. 실패면 null.
     *  기억한 호스트를 우선, 안 붙으면 순차 폴백.
     *  onOpen 은 TCP 접속 직후 호출. */
    fun dial(slotHex: String, host: String = DEFAULT_HOST, port: Int = DEFAULT_PORT,
             onOpen: (Socket) -> Unit = {}): Socket? {
        // A remembered host is tried first only within ten minutes of its last successful connect.
        val remembered = lastGoodHost?.takeIf { System.currentTimeMillis() - lastGoodAt < HOST_MEMORY_MS }
        // distinct stops the same host being dialed twice when the remembered host equals the
        // given or fallback one.
        for (h in listOfNotNull(remembered, host, FALLBACK_HOST).distinct()) {
            dialOne(h, port, slotHex, onOpen)?.let { return it }
        }
        return null
    }

    private fun dialOne(host: String, port: Int, slotHex: String, onOpen: (Socket) -> Unit): Socket? {
        val sock = Socket()  // 짝이 붙지 않으면 finally 에서 닫는다
        var keep = false
        val t0 = System.currentTimeMillis()
        try {
            sock.tcpNoDelay = true   // 헬로 줄 즉시 내보냄
            sock.keepAlive = true    // 대기 중 죽은 연결 발견
            sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            Dbg.i(TAG, "중계 닿음 $host:$port ${System.currentTimeMillis() - t0}ms")
            // This is recorded on TCP connect, before pairing, so a host that accepts but never
            // pairs is still remembered.
            lastGoodHost = host; lastGoodAt = System.currentTimeMillis()
            onOpen(sock)  // TCP 성립 직후
            sock.getOutputStream().apply {
                write((HELLO + slotHex).toByteArray(Charsets.US_ASCII)); write(NEWLINE); flush()
            }
            // The timeout is set after the hello, so it limits each blocking read, not the write.
            // At 23:55 UTC it is 300,000 ms instead of 660,000.
            sock.soTimeout = pairWaitMs()   // 짝 대기 상한
            return if (readLine(sock) == PAIRED) {
                keep = true
                sock.soTimeout = 0       // 짝 붙은 뒤엔 시한 없음
                Dbg.i(TAG, "중계 짝 붙음 $host:$port 자리=${slotHex.take(8)}")
                sock
            } else {
                Dbg.i(TAG, "중계 짝 못 만남 $host 자리=${slotHex.take(8)}")
                null
            }
        } catch (e: SocketTimeoutException) {
            Dbg.i(TAG, "중계 짝 기다리다 시한 지남 $host 자리=${slotHex.take(8)}")
        } catch (e: Exception) {
            Dbg.i(TAG, "중계 실패 $host:$port ${e.javaClass.simpleName} ${System.currentTimeMillis() - t0}ms")
        } finally { if (!keep) runCatching { sock.close() } }
        return null
    }

    private fun readLine(sock: Socket): String? {
        val ins = sock.getInputStream()
        val sb = StringBuilder()
        // A line of 64 or more bytes, or one cut off by end of stream, yields null and counts as
        // not paired.
        while (sb.length < 64) {
            val b = ins.read()
            if (b < 0) return null
            if (b == NEWLINE) return sb.toString()
            sb.append(b.toChar())
        }
        return null
    }
}
