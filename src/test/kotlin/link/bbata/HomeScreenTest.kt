/*
 * Checks the home list in three parts. Two seeded contacts must show their last message, unread
 * and pending counts and status lines. A peer reported near and online must move ahead of a
 * contact with newer mail. Message search must open the chat focused on the hit. The peer list is
 * pushed by writing the transport's private _peers flow through reflection.
 */
package link.bbata

import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.shows
import link.bbata.ComposeDriver.texts
import link.bbata.ComposeDriver.type
import link.bbata.ComposeDriver.waitFor
import kotlinx.coroutines.flow.MutableStateFlow
import link.bbata.data.StoredMessage
import link.bbata.identity.Identity
import link.bbata.transport.Peer
import link.bbata.transport.PeerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule val fresh = FreshApp()

    @Test
    fun friendsShowAndMessageSearchOpensChatFocused() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).onboarded = true
        val node = (app as BBataApp).node
        node.store.seeContact("aa11".repeat(16), "민지")
        node.store.seeContact("bb22".repeat(16), "준호")
        node.store.setVerified("aa11".repeat(16), true)
        val now = System.currentTimeMillis()
        // An unread incoming message for 민지, the newest of the two, so she would lead on recency
        // alone.
        node.store.add(StoredMessage(id = "m1", peer = "aa11".repeat(16), mine = false, text = "내일 등산 갈래?", ts = now, read = false))
        // A pending outgoing message for 준호, one second older.
        node.store.add(StoredMessage(id = "m2", peer = "bb22".repeat(16), mine = true, text = "사진 보냈어", ts = now - 1000, pending = true))
        node.store.awaitIdle()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor(activity, "준호")
        // Each status, count and preview is checked with shows, which matches substrings, so it
        // may sit inside a longer label.
        for (t in listOf("민지", "인증됨", "내일 등산 갈래?", "안 읽은 메시지 1개", "사진 보냈어", "보낼 글 1개", "범위 밖 · 방금 전 접속"))
            assertTrue(t, shows(activity, t))
        // 민지 wrote last, but 준호 comes first once he is near and online (as the transport would report it).
        @Suppress("UNCHECKED_CAST")
        (node.transport.javaClass.getDeclaredField("_peers").apply { isAccessible = true }.get(node.transport) as MutableStateFlow<List<Peer>>)
            .value = listOf(Peer("e", "a", "준호", Identity.unhex("bb22".repeat(16)), state = PeerState.READY, peerActive = true))
        waitFor(activity, "온라인")
        // indexOf returns -1 when a name is missing, so the range check fails both when 준호 is
        // absent and when he is listed after 민지.
        texts(activity).let { assertTrue(it.toString(), it.indexOf("준호") in 0 until it.indexOf("민지")) }

        type(activity, "없는말")
        waitFor(activity, "결과가 없습니다")
        // type replaces the field's content, so the query is now just '등산', which matches one
        // stored message.
        type(activity, "등산")
        // The double space is part of the expected label.
        waitFor(activity, "메시지  1")
        click(activity, "내일 등산 갈래?")
        // The route carries the hit's id m1 as its focus.
        assertEquals(Route.Chat("aa11".repeat(16), "m1"), activity.route.value)
    }
}
