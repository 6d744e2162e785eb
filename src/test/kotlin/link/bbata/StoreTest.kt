/*
 * Robolectric test of Store's rules for adding, ordering, editing, revoking and sending messages,
 * and of those results surviving a second Store opened on the same app. Every message uses one
 * peer, so pendingFor and conversation see all of them.
 */
package link.bbata

import link.bbata.data.Store
import link.bbata.data.StoredMessage
import link.bbata.data.matchIndices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun msg(id: String, ts: Long, mine: Boolean = true, pending: Boolean = false, text: String = "t$id") =
        StoredMessage(id = id, peer = "p", mine = mine, text = text, ts = ts, pending = pending)

    @get:Rule val fresh = FreshApp()

    @Test
    fun storeRulesHoldAndSurviveReopening() {
        val store = Store(app)
        store.add(msg("a", 30, pending = true))
        store.add(msg("b", 10, pending = true))
        store.add(msg("a", 99, text = "dup"))   // same id: ignored
        store.add(msg("c", 20, mine = false))
        assertEquals(3, store.messages.value.size)
        // Order follows ts, not insertion: b (10) comes before a (30). c is absent because it was
        // added without pending.
        assertEquals(listOf("b", "a"), store.pendingFor("p").map { it.id })   // oldest first

        assertTrue(store.applyEdit("a", "new", at = 50))
        assertFalse(store.applyEdit("a", "older", at = 40))                  // an older edit loses
        assertEquals("new", store.byId("a")!!.text)

        assertTrue(store.revoke("b"))
        assertFalse(store.applyEdit("b", "x", at = 60))                      // revoked stays revoked
        assertEquals("", store.byId("b")!!.text)
        // Ordered by ts, the conversation is b, c, a, so index 2 is the edited a. The upper-case
        // query still finds "new", while the revoked b, now empty, matches nothing.
        assertEquals(listOf(2), matchIndices(store.conversation("p"), "NEW"))  // revoked never matches

        store.markSent("a")
        // Both Stores are awaited: first so the writes are done before reopening, then so the
        // reopened Store has loaded before it is read.
        store.awaitIdle()
        val reopened = Store(app)
        reopened.awaitIdle()
        val a = reopened.byId("a")!!
        assertEquals("new" to false, a.text to a.pending)
        assertTrue(reopened.byId("b")!!.revoked)
    }
}
