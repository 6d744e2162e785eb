/*
 * Feeds transport events straight into NodeEventCollector and checks what the node does with them.
 * An incoming message is stored unread and raises a notification; tapping it opens that chat and
 * marks the message read. A chat left open but stopped in the background still notifies and is
 * marked read only on resume. A relay envelope is stored once however often it arrives, and only
 * when its signature is the named sender's. emit blocks until the collector has handled the event,
 * so assertions can follow it directly.
 */
package link.bbata

import android.app.NotificationManager
import kotlinx.coroutines.runBlocking
import link.bbata.crypto.SealedBox
import link.bbata.crypto.b64
import link.bbata.identity.Identity
import link.bbata.protocol.Content
import link.bbata.protocol.Envelope
import link.bbata.protocol.toJsonBytes
import link.bbata.protocol.wireJson
import link.bbata.transport.TransportEvent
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

/** Transport events as the node's event loop hands them to [NodeEventCollector]. */
@RunWith(RobolectricTestRunner::class)
class NodeEventsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: each test gets a new Application and with it a new node.
     */
    private val node get() = (app as BBataApp).node
    /**
     * Fixed seed 5, so the friend has the same keys in every test.
     */
    private val friend = Identity.fromSeed(ByteArray(32) { 5 }, "수아")

    /**
     * Makes a new collector per event on the node and its scope; runBlocking returns once emit
     * completes.
     */
    private fun emit(e: TransportEvent) = runBlocking { NodeEventCollector(node, node.scope).emit(e) }

    @get:Rule val fresh = FreshApp()

    @Test
    fun anIncomingMessageIsStoredUnreadAndNotified() {
        node.store.seeContact(friend.hexPublic, "수아")
        emit(TransportEvent.Message(friend.hexPublic, Content(id = "m1", text = "안녕").toJsonBytes()))
        val m = node.store.byId("m1")!!
        assertFalse(m.toString(), m.mine || m.read)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        // Title and text are read from the standard notification extras keys.
        assertEquals("수아", n.extras.getString("android.title"))
        assertEquals("안녕", n.extras.getCharSequence("android.text").toString())

        // Its tap opens the app on that chat, and opening the chat clears it.
        Prefs(app).onboarded = true
        // Builds the activity from the intent held in the notification's PendingIntent, as a tap
        // would.
        val a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertEquals(Route.Chat(friend.hexPublic), a.route.value)
        // Polled rather than asserted at once, since the notification is cleared only after the
        // chat has been shown.
        ComposeDriver.waitUntil("notification cleared") { nm.allNotifications.isEmpty() }
        assertTrue(node.store.byId("m1")!!.read)
    }

    @Test
    fun aChatLeftOpenInTheBackgroundNotifiesAndIsReadOnlyWhenSeenAgain() {
        node.store.seeContact(friend.hexPublic, "수아")
        Prefs(app).onboarded = true
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().route.value = Route.Chat(friend.hexPublic)
        // Waits until the notifier records this chat as open, so the later event meets an open
        // chat that is in the background.
        ComposeDriver.waitUntil("chat open") { node.notifier.openChatKey == friend.hexPublic }
        c.pause().stop()
        // Runs the main-thread work posted by pause and stop before the event is emitted.
        ComposeDriver.idle()
        emit(TransportEvent.Message(friend.hexPublic, Content(id = "m2", text = "자니?").toJsonBytes()))
        assertFalse(node.store.byId("m2")!!.read)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("자니?", nm.allNotifications.single().extras.getCharSequence("android.text").toString())
        c.start().resume()
        // Resuming shows the chat again, and only then does m2 turn read.
        ComposeDriver.waitUntil("read once the chat is seen again") { node.store.byId("m2")!!.read }
    }

    @Test
    fun aRelayEnvelopeForThisNodeIsOpenedOnceAndStoredOnlyWhenItsSenderSigned() {
        // Builds a relay envelope addressed to this node. The content is sealed to this node's
        // X25519 key, and from is always friend's key whoever signs. sig is made by signer over
        // env.signed(), computed while sig is still unset.
        fun envelope(id: String, text: String, signer: Identity): String {
            val sealed = SealedBox.seal(node.identity.staticX25519Public, Content(id = "r$id", text = text).toJsonBytes())!!
            val env = Envelope(id = id, from = friend.hexPublic, to = node.identity.hexPublic, ts = 1, ttl = 3, hops = 1, payload = sealed.b64())
            return wireJson.encodeToString(Envelope.serializer(), env.copy(sig = signer.sign(env.signed()).b64()))
        }
        val json = envelope("e1", "멀리서", friend)
        emit(TransportEvent.RelayEnvelope("neighbour", json))
        // The same JSON a second time: it must not add a second message.
        emit(TransportEvent.RelayEnvelope("neighbour", json))
        // Anyone can seal to this node and write friend's key as the sender; only friend can sign it.
        emit(TransportEvent.RelayEnvelope("neighbour", envelope("e2", "가짜", Identity.fromSeed(ByteArray(32) { 6 }))))
        // Only the first envelope's text is stored: the duplicate is dropped, and e2, which
        // another key signed, is refused.
        assertEquals(listOf("멀리서"), node.store.messages.value.filter { it.peer == friend.hexPublic }.map { it.text })
        // The log line containing '2명을 거쳐' appears exactly once, so neither the duplicate nor the
        // forged envelope wrote another.
        assertEquals(1, node.log.value.count { it.contains("2명을 거쳐") })
    }
}
