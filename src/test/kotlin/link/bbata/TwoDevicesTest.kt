/*
 * End-to-end Robolectric tests in which the app's node trades real traffic with OtherDevice
 * instances over loopback, either on a LAN link or through a local RelayStub. Every device is
 * registered so that tearDown stops the node and shuts each device down. ready waits until each
 * end lists the other as READY, and texts decodes everything B received back into Content. The
 * tests cover queued flush, receipts, typing, edit and revoke, a resumed file, a refused co-view,
 * relay chat, and this node forwarding a sealed envelope between two devices that never meet.
 */
package link.bbata

import java.io.File
import link.bbata.ComposeDriver.waitUntil
import link.bbata.identity.Identity
import link.bbata.protocol.Content
import link.bbata.protocol.wireJson
import link.bbata.transport.PeerState
import link.bbata.transport.TransportEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import relay.RelayStub

/** The app's node talks to a second device over loopback: a LAN link to a remembered endpoint, and the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class TwoDevicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val node get() = (app as BBataApp).node
    /**
     * Devices are kept here so tearDown can shut them down even when an assertion fails partway.
     */
    private val others = ArrayList<OtherDevice>()

    private fun device(name: String, seed: Byte) = OtherDevice(app, name, seed).also { others += it }

    @get:Rule val fresh = FreshApp()

    @Before fun setUp() { OtherDevice.onWifiWithInternet(app) }

    @After fun tearDown() { node.stop(); others.forEach { it.shutdown() } }

    /**
     * Each end keeps its own peer list, so READY must show on both before traffic is checked.
     */
    private fun ready(b: OtherDevice) = waitUntil("both sides READY") {
        node.peers.value.any { it.idKeyHex == b.identity.hexPublic && it.state == PeerState.READY } &&
            b.transport.peers.value.any { it.idKeyHex == node.identity.hexPublic && it.state == PeerState.READY }
    }

    private fun texts(b: OtherDevice) = b.seen<TransportEvent.Message>()
        .map { wireJson.decodeFromString(Content.serializer(), it.plaintext.decodeToString()) }

    @Test
    fun overLanTheyChatEditRevokeTypeSendAFileAndTellWhereTheySee() {
        val b = device("b", 2)
        b.transport.start()
        val port = b.transport.lan.listenPort()
        Prefs(app).useRelay = false
        // A message queued while B is away is flushed once the link is up.
        node.store.seeContact(b.identity.hexPublic, "b")
        // The contact is stored and the message sent before an endpoint is known and before the
        // node starts, so it can only leave as a queued message once ready.
        node.send(b.identity.hexPublic, "먼저 쓴 글")
        Prefs(app).setLastEndpoint(b.identity.hexPublic, "127.0.0.1", port)
        node.start()
        ready(b)
        waitUntil("queued message flushed") { texts(b).any { it.text == "먼저 쓴 글" } }
        assertEquals("b", node.friends.value.single().name)

        node.send(b.identity.hexPublic, "안녕")
        waitUntil("B got the message") { texts(b).any { it.text == "안녕" } }
        val id = texts(b).first { it.text == "안녕" }.id
        // B acknowledges by message id, which flips readByPeer on the sender's stored copy with
        // that id.
        b.transport.sendReceipt(node.identity.hexPublic, listOf(id))
        waitUntil("read receipt") { node.store.byId(id)?.readByPeer == true }

        b.transport.sendTyping(node.identity.hexPublic, true)
        waitUntil("typing on") { b.identity.hexPublic in node.typing.value }
        node.editMessage(b.identity.hexPublic, id, "안녕하세요")
        waitUntil("edit arrives") { b.seen<TransportEvent.MessageEdited>().any { it.id == id && it.text == "안녕하세요" } }
        node.revokeMessage(b.identity.hexPublic, id)
        waitUntil("revoke arrives") { b.seen<TransportEvent.MessageRevoked>().any { it.id == id } }

        // A file whose link drops halfway is offered again when the link is back, and resumes where it stopped.
        val file = File(app.filesDir, "photo.bin").apply { writeBytes(ByteArray(1_500_000) { (it % 251).toByte() }) }
        node.sendLocalFile(b.identity.hexPublic, file)
        waitUntil("half sent") { b.seen<TransportEvent.FileProgress>().any { it.done >= 300_000 } }
        // The LAN link is dropped once B reports at least 300,000 bytes. The 30-second wait leaves
        // room for the reconnect and the rest of the file.
        node.transport.dropLink("lan:127.0.0.1:$port", "test")
        waitUntil("file received", 30_000) { b.seen<TransportEvent.FileReceived>().isNotEmpty() }
        // Exactly one progress event at 0 shows that the second offer resumed from the received
        // offset instead of starting over.
        assertEquals("only the first offer starts at 0", 1, b.seen<TransportEvent.FileProgress>().count { it.done == 0L })
        assertArrayEquals(file.readBytes(), File(b.seen<TransportEvent.FileReceived>().single().path).readBytes())
        waitUntil("sender's card done") { node.store.messages.value.any { it.kind == "file" && it.progress >= 1f && !it.pending } }

        node.refreshSeenFrom()
        // The relay is off in this test, so the only path the node can report is lan.
        waitUntil("seen from") { node.seenFrom.value?.via == "lan" }

        // A bulk link request reports its progress (Wi-Fi Direct is the device's), and close returns to idle.
        node.requestBulkLink(b.identity.hexPublic)
        waitUntil("bulk state") { node.bulkState.value != null }
        node.closeBulkLink()
        // No wait is needed here: the state is already null when closeBulkLink returns.
        assertEquals(null, node.bulkState.value)
    }

    @Test
    fun aCoViewTheFriendCannotShowClosesAtOnce() {
        val b = device("b", 2)
        b.linkNodes(node)
        // B has no copy of the picture and answers VIEW_END at once.
        node.startCoView(b.node.identity.hexPublic, "f-none", File(app.filesDir, "x.png").path, "x.png", "image")
        waitUntil("B refused") { b.node.log.value.any { it.contains("그 파일이 아직 없습니다") } }
        waitUntil("co-view closed here") { node.coView.value == null }
    }

    @Test
    fun throughTheRelayStandInAMessageAndItsReceiptTravel() {
        // Port 0 lets RelayStub bind any free loopback port, and a lone client waits up to 60
        // seconds for its partner. use closes the server socket when the block ends.
        RelayStub(0, 60_000).start().use { relay ->
            val b = device("c", 3)
            b.transport.start()
            Prefs(app).relayHostPref = "127.0.0.1"
            Prefs(app).relayPortPref = relay.port()
            // B's key pair comes from its QR code, which carries the relay key.
            node.addContactFromQr(b.identity.hexPublic, "c", Identity.hex(b.identity.staticX25519Public))
            node.start()
            // B dials the relay with this node's identity and X25519 keys, while the node reaches
            // the same relay through the host and port set in Prefs.
            b.transport.dialRelay(node.identity.publicKey, node.identity.staticX25519Public, "127.0.0.1", relay.port())
            ready(b)
            node.send(b.identity.hexPublic, "중계로 안녕")
            waitUntil("B got it") { texts(b).any { it.text == "중계로 안녕" } }
            // Nothing else has been sent to B, so the first decoded message is this one.
            val id = texts(b).first().id
            b.transport.sendReceipt(node.identity.hexPublic, listOf(id))
            waitUntil("read receipt") { node.store.byId(id)?.readByPeer == true }
        }
    }

    @Test
    fun aSealedEnvelopeIsCarriedByThisNodeToAFriendTheSenderIsNotLinkedTo() {
        RelayStub(0, 60_000).start().use { relay ->
            val a = device("a", 4)
            val c = device("c", 5)
            // This node (in the middle) meets C through the relay and A over the LAN; A and C never meet.
            for (ctx in listOf(app, c)) Prefs(ctx).apply { relayHostPref = "127.0.0.1"; relayPortPref = relay.port() }
            Prefs(a).useRelay = false
            node.addContactFromQr(c.node.identity.hexPublic, "c", Identity.hex(c.node.identity.staticX25519Public))
            c.node.addContactFromQr(node.identity.hexPublic, "me", Identity.hex(node.identity.staticX25519Public))
            // A knows C only as a contact with its X25519 key. It has no link to C, so the message
            // can reach C only by way of this node.
            a.node.store.seeContact(c.node.identity.hexPublic, "c", Identity.hex(c.node.identity.staticX25519Public))
            node.start()
            c.node.start()
            Prefs(a).setLastEndpoint(node.identity.hexPublic, "127.0.0.1", node.transport.lan.listenPort())
            a.node.start()
            waitUntil("this node linked to A and C", 20_000) {
                // Two READY peers means A over the LAN and C through the relay are both linked.
                // The longer wait covers relay pairing.
                node.peers.value.count { it.state == PeerState.READY } == 2
            }

            a.node.send(c.node.identity.hexPublic, "건너서 안녕")
            waitUntil("C got it through this node") {
                c.node.store.messages.value.any { it.peer == a.node.identity.hexPublic && it.text == "건너서 안녕" }
            }
            waitUntil("C logs the relayed arrival") { c.node.log.value.count { it.contains("2명을 거쳐") } == 1 }
        }
    }
}
