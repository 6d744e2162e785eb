package link.bbata.transport

import android.annotation.SuppressLint
import android.util.Log
import kotlinx.coroutines.delay

/** backoff만큼 기다린 뒤 재연결을 시도한다. */
@SuppressLint("MissingPermission")
suspend fun BleTransport.redial(address: String, backoff: Long, fails: Int) {
    delay(backoff); if (!running.get()) return
    // These checks come after the delay because links may have changed while waiting.
    if (synchronized(links) { links.containsKey(address) }) return
    val dev = runCatching { adapter?.getRemoteDevice(address) }.getOrNull() ?: return
    if (synchronized(links) { links.size } >= _profile.value.maxLinks) return
    Log.i("BBata/BLE", "재연결 시도 addr=$address (${backoff}ms 뒤, 실패 $fails)")
    update(address) { it.copy(state = PeerState.CONNECTING) }
    val l = PeerLink(address, true)
    // Registered before connecting, so a concurrent redial for this address returns early.
    synchronized(links) { links[address] = l }
    l.connectAsClient(dev)
}
