/*
 * Robolectric tests of BBataService: starting it runs the app's node and posts a standby
 * notification that counts the peers in reach, and a boot broadcast starts the service. The first
 * test brings up an OtherDevice on loopback with the relay off, and remembers it as the node's
 * last endpoint. The only peer the node can then reach is that LAN endpoint, so the expected count
 * is exactly one.
 */
package link.bbata

import android.app.NotificationManager
import android.content.Intent
import link.bbata.ComposeDriver.waitUntil
import link.bbata.service.BBataService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val node get() = (app as BBataApp).node

    @get:Rule val fresh = FreshApp()

    @Test
    fun standbyRunsTheNodeAndCountsNearbyPeersInItsNotification() {
        OtherDevice.onWifiWithInternet(app)
        Prefs(app).useRelay = false
        val b = OtherDevice(app, "b", 2)
        b.transport.start()
        Prefs(app).setLastEndpoint(b.identity.hexPublic, "127.0.0.1", b.transport.lan.listenPort())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Picks the notification whose title is the standby title and returns its body text, or
        // null when no such notification is posted.
        fun text() = nm.allNotifications.firstOrNull { it.extras.getString("android.title") == "빠링 대기 중" }
            ?.extras?.getCharSequence("android.text")?.toString()

        val service = Robolectric.buildService(BBataService::class.java).create().startCommand(0, 1)
        assertTrue(node.running.value)
        waitUntil("근처에 1명 in the notification, was ${text()}") { text() == "근처에 1명" }
        // The next launch's start request keeps the count.
        service.startCommand(0, 2)
        assertEquals("근처에 1명", text())
        // Standby turned off: the node stops, and the cleared peer list posts no notification again.
        service.destroy()
        assertFalse(node.running.value)
        // The pause and idle give the stopped node's cleared peer list time to reach the
        // notification before its absence is asserted.
        Thread.sleep(500)
        ComposeDriver.idle()
        assertEquals(null, text())
        b.shutdown()
    }

    @Test
    fun bootStartsStandby() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ComposeDriver.idle()
        // Robolectric records started services instead of running them, so the check reads the
        // component of the next recorded start.
        assertEquals(BBataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
