/*
 * Simulates a second device inside one Robolectric process. A ContextWrapper sends files,
 * preferences and database paths to a directory of its own; the device has a fixed identity and
 * its own BleTransport, whose events are collected into a list. Its full Node is built lazily,
 * only after the app's node has finished with the shared database, so the two get separate stores.
 * linkNodes starts both nodes on the LAN path and waits until each sees the other, and shutdown
 * stops whatever was started.
 */
package link.bbata

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import link.bbata.identity.Identity
import link.bbata.transport.BleTransport
import link.bbata.transport.PeerState
import link.bbata.transport.TransportEvent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A second device in the same test: its own identity, files and preferences, running its own [BleTransport]. */
class OtherDevice(base: Context, val name: String, seed: Byte) : ContextWrapper(base) {
    /**
     * A sibling of the app's files directory named after the device, so devices with different
     * names never share files.
     */
    private val home = File(base.filesDir.parentFile, "device-$name").apply { mkdirs() }
    val identity: Identity = Identity.fromSeed(ByteArray(32) { seed }, name)
    /**
     * A SupervisorJob, so one failed child coroutine does not cancel the event collector or the
     * transport's other work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val transport = BleTransport(this, identity, scope)
    /**
     * A synchronized list, because the collector appends from Dispatchers.Default threads while
     * the test reads on its own thread.
     */
    val events: MutableList<TransportEvent> = Collections.synchronizedList(ArrayList())

    /**
     * Collects until scope is cancelled in shutdown.
     */
    init { scope.launch { transport.events.collect { events += it } } }

    override fun getFilesDir(): File = File(home, "files").apply { mkdirs() }
    /**
     * Uses the base store, but every preferences name is prefixed with the device name, so names
     * never collide with the app's own.
     */
    override fun getSharedPreferences(n: String, mode: Int): SharedPreferences = baseContext.getSharedPreferences("$name-$n", mode)
    /**
     * Returning itself keeps code that asks for applicationContext on this device's files and
     * preferences.
     */
    override fun getApplicationContext(): Context = this
    override fun getDatabasePath(n: String): File = File(home, n)

    /**
     * This device as a whole app, with its own node: identity in its files, its own database. The app's own
     * node opens the process-wide database first; this one then gets an instance of its own.
     */
    private val nodeOnce = lazy {
        (baseContext as BBataApp).node.store.awaitIdle()
        ComposeDriver.freshDatabase()
        Node(this)
    }
    val node: Node by nodeOnce

    /**
     * Filters under the list's own lock and returns a new list that later events do not change.
     */
    inline fun <reified T : TransportEvent> seen(): List<T> = synchronized(events) { events.filterIsInstance<T>() }

    /** Starts this device's node and the app's [node], which dials this one over the LAN, and waits until both are READY. */
    fun linkNodes(node: Node) {
        // Relay is off on both sides, so the link can only come up over the LAN.
        Prefs(baseContext).useRelay = false
        Prefs(this).useRelay = false
        this.node.start()
        // Writes this node's loopback listen port as its last endpoint in the app's preferences
        // before the app's node starts, so that node has an address to dial.
        Prefs(baseContext).setLastEndpoint(this.node.identity.hexPublic, "127.0.0.1", this.node.transport.lan.listenPort())
        node.start()
        // Both conditions must hold: the app's node lists this device as a reachable friend, and
        // this node sees the app's peer as READY.
        ComposeDriver.waitUntil("both sides READY") {
            node.friends.value.any { it.idKeyHex == this.node.identity.hexPublic && it.reachable } &&
                this.node.peers.value.any { it.idKeyHex == node.identity.hexPublic && it.state == PeerState.READY }
        }
    }

    /**
     * node.stop is called only if the lazy node was built, so shutdown never creates a node just
     * to stop it.
     */
    fun shutdown() { transport.stop(); scope.cancel(); if (nodeOnce.isInitialized()) node.stop() }

    companion object {
        /** The machine is on Wi-Fi with a validated Internet connection (LAN and the relay are both used). */
        fun onWifiWithInternet(ctx: Context) {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
