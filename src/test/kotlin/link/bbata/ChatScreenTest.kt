/*
 * Exercises the chat screen end to end through ComposeDriver. openChat seeds the store of the
 * app's node, lets it go idle, builds MainActivity and points its route at one chat; each test
 * then taps and types as a user would. Every step is checked twice, once on the screen and once in
 * the stored messages. awaitIdle runs before the activity is built, so the seeded rows are written
 * before the screen first reads them.
 */
package link.bbata

import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.texts
import link.bbata.ComposeDriver.type
import link.bbata.ComposeDriver.waitFor
import link.bbata.ComposeDriver.waitUntil
import link.bbata.data.StoredMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    /**
     * A 64-character hex string used as the only contact's key in every call below.
     */
    private val key = "ab".repeat(32)

    @get:Rule val fresh = FreshApp()

    /** Lands on Home as an onboarded user with contact 민지, then opens her chat as the app's navigation does. */
    private fun openChat(focusId: String? = null, seed: (Node) -> Unit = {}): Pair<MainActivity, Node> {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).onboarded = true
        val node = (app as BBataApp).node
        node.store.seeContact(key, "민지")
        seed(node)
        node.store.awaitIdle()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.route.value = Route.Chat(key, focusId)
        waitFor(activity, "민지")
        return activity to node
    }

    @Test
    fun sendReplyEditRevoke() {
        val (a, node) = openChat()
        // A whitespace-only draft: after sending it the conversation must still be empty, so blank
        // text is never stored.
        type(a, "   ")
        click(a, "보내기")
        assertTrue(node.store.conversation(key).isEmpty())

        type(a, "첫 메시지")
        click(a, "보내기")
        waitFor(a, "전송 대기")
        val first = node.store.conversation(key).single()
        assertTrue(first.mine && first.pending && first.text == "첫 메시지")

        // Tapping a message's text opens its action menu, which offers '답장', '수정' and '회수' in the
        // steps below.
        click(a, "첫 메시지")
        click(a, "답장")
        type(a, "두 번째")
        click(a, "보내기")
        // The reply shows the quoted original behind '↪', and its stored replyTo is the first
        // message's id.
        waitFor(a, "↪ 첫 메시지")
        val second = node.store.conversation(key).last()
        assertEquals(first.id, second.replyTo)

        click(a, "두 번째")
        click(a, "수정")
        type(a, "고친 글")
        click(a, "수정 완료")
        waitFor(a, "수정됨")
        assertEquals("고친 글", node.store.byId(second.id)!!.text)

        // After revoking, the stored row keeps revoked=true, the bubble shows the placeholder, and
        // the old text is gone from every label on screen.
        click(a, "고친 글")
        click(a, "회수")
        waitFor(a, "회수된 메시지입니다")
        assertTrue(node.store.byId(second.id)!!.revoked)
        assertFalse(texts(a).contains("고친 글"))
    }

    @Test
    fun focusedMessageIsScrolledToAndSearchStepsThroughHits() {
        // Sixty messages m0..m59, one millisecond apart, and the even ones are mine. Only i = 5,
        // 25 and 45 satisfy i % 20 == 5 and read '사과 i', so the search below finds exactly three
        // hits.
        val (a, _) = openChat(focusId = "m40") { node ->
            val t0 = System.currentTimeMillis() - 60_000
            for (i in 0 until 60) node.store.add(StoredMessage(id = "m$i", peer = key, mine = i % 2 == 0,
                text = if (i % 20 == 5) "사과 $i" else "메시지 $i", ts = t0 + i))
        }
        waitFor(a, "메시지 40")
        // Focusing m40 scrolls the list there, so m0, far above it, is not among the labels; this
        // shows the screen did not open at the top.
        assertFalse(texts(a).contains("메시지 0"))

        click(a, "대화에서 찾기")
        // Index 0 works because once the search bar is open its field is the first SetText node in
        // tree order.
        type(a, "사과", 0)
        // Search lands on the newest hit first, so it reads 3/3 with '사과 45' visible; '이전 결과'
        // steps back to hit 2, which is '사과 25'.
        waitFor(a, "3/3")
        assertTrue(texts(a).contains("사과 45"))
        click(a, "이전 결과")
        waitFor(a, "2/3")
        waitUntil("사과 25 on screen") { texts(a).contains("사과 25") }
    }
}
