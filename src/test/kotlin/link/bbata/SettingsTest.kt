/*
 * Robolectric tests of the settings screen, driven through ComposeDriver on a MainActivity whose
 * route is set straight to Settings. One test edits the name and relay, flips both notification
 * switches, and checks the results in three places: Prefs, the node, and the screen redrawn after
 * going back and returning. The other test reveals the recovery phrase and restores a key from it.
 */
package link.bbata

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import link.bbata.identity.Identity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val node get() = (app as BBataApp).node

    private fun openSettings(): MainActivity {
        // Onboarding is marked done before the activity is built, and the route is then set by
        // hand. Waiting for the relay label makes sure Settings is composed before any field is
        // addressed by index.
        Prefs(app).onboarded = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.route.value = Route.Settings
        ComposeDriver.waitFor(a, "인터넷 릴레이")
        return a
    }

    @get:Rule val fresh = FreshApp()

    @Test
    fun changesAreKeptAndMessageNotificationsObeyTheSwitch() {
        val a = openSettings()
        val prefs = Prefs(app)
        // The trailing index picks a text field by its position on screen: 0 is the name, 1 the
        // relay host and 2 the relay port.
        ComposeDriver.type(a, "민지", 0)
        ComposeDriver.click(a, "이름 저장")
        ComposeDriver.type(a, "127.0.0.1", 1)
        ComposeDriver.type(a, "abc", 2)
        ComposeDriver.click(a, "릴레이 저장")
        // A port of "abc" is refused and the whole relay save is dropped: even the valid loopback
        // host is not stored, so both prefs keep their earlier values.
        ComposeDriver.waitFor(a, "숫자여야 합니다")
        assertEquals("relay.example" to 5000, prefs.relayHostPref to prefs.relayPortPref)
        ComposeDriver.type(a, "7000", 2)
        ComposeDriver.click(a, "릴레이 저장")

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        node.notifier.notifyMessage("peer", "친구", "안녕")
        assertNotNull(nm.getNotification("peer".hashCode()))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Both switches end up off, so the same notifyMessage call posts nothing, which the zero
        // count confirms.
        ComposeDriver.click(a, "내용 미리보기")
        ComposeDriver.click(a, "메시지 알림")
        node.notifier.notifyMessage("peer", "친구", "안녕")
        assertEquals(0, nm.size())

        ComposeDriver.click(a, "뒤로")
        assertEquals(Route.Home, a.route.value)
        a.route.value = Route.Settings
        ComposeDriver.waitFor(a, "인터넷 릴레이")
        assertEquals("민지", node.identity.displayName)
        assertEquals("127.0.0.1" to 7000, prefs.relayHostPref to prefs.relayPortPref)
        assertFalse(prefs.messageNotifications || prefs.notificationPreview)
        assertTrue(listOf("민지", "127.0.0.1", "7000").all { t -> ComposeDriver.texts(a).contains(t) })
        assertFalse(isOn(a, "메시지 알림") || isOn(a, "내용 미리보기"))
    }

    @Test
    fun shownRecoveryPhraseRestoresTheSameKey() {
        val a = openSettings()
        ComposeDriver.click(a, "복구 구문 보기")
        val shown = ComposeDriver.texts(a).first { it.contains("24. ") }
        assertArrayEquals(node.identity.publicKey, Identity.restore(app, shown, "")!!.publicKey)
    }

    /** The state of the switch row labelled [label]. */
    private fun isOn(a: MainActivity, label: String): Boolean {
        // Starts at the node whose text is the label and climbs through parents until one carries
        // a toggle state, because the label and the switch may sit in different semantics nodes.
        // The !! fails the test if no ancestor has a toggle state.
        var n = ComposeDriver.nodes(a).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        while (n.config.getOrNull(SemanticsProperties.ToggleableState) == null) n = n.parent!!
        return n.config[SemanticsProperties.ToggleableState] == ToggleableState.On
    }
}
