package link.bbata.transport

import kotlinx.coroutines.delay

/** 200ms 뒤에 다시 pump한다. */
suspend fun pumpAfterDelay(link: BleTransport.PeerLink) {
    // pump runs even if the link was dropped during the wait.
    delay(200L)
    link.pump()
}
