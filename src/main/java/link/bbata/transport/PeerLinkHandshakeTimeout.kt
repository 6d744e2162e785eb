package link.bbata.transport

import kotlinx.coroutines.delay
import link.bbata.Dbg

/** 핸드셰이크가 12초 안에 끝나지 않으면 링크를 끊는다. */
suspend fun handshakeTimeout(transport: BleTransport, link: BleTransport.PeerLink) {
    delay(12000)
    if (link.session != null) return
    // Identity check: a newer link registered for the same address must not be dropped.
    val still = synchronized(transport.links) { transport.links[link.address] } === link
    if (still) {
        Dbg.w("BBata/BLE", "핸드셰이크 시간초과 addr=${link.address}")
        transport.dropLink(link.address, "핸드셰이크시간초과")
    }
}
