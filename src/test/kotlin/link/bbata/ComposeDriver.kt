/*
 * Drives Compose screens under Robolectric without compose-ui-test. nodes walks every Compose root
 * in the activity window and in shown dialogs, lays each one out and flattens its unmerged
 * semantics tree. texts, shows, click and type read those nodes or act on them, and idle and
 * waitUntil push snapshot changes and run the main looper so that results appear. Every action
 * ends with idle, so an assertion right after click or type sees the recomposed state. FreshApp
 * ties this to each test: it drops the shared database before the test and flushes pending frames
 * after it.
 */
package link.bbata

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import link.bbata.data.BbataDb
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Each test: a fresh database before it ([ComposeDriver.freshDatabase]); after it, the frame Compose may
 * still wait for is run: the looper is reset between tests, and a frame lost there would stop Compose
 * from redrawing in every later test. Use as `@get:Rule val fresh = FreshApp()`.
 */
class FreshApp : ExternalResource() {
    override fun before() = ComposeDriver.freshDatabase()
    /**
     * Advances the main looper by two seconds of simulated time, so delayed posts are run before
     * the looper is reset.
     */
    override fun after() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

/** Drives Compose screens under Robolectric through the semantics tree, as a user's taps and typing would. */
object ComposeDriver {

    /**
     * Compose posts snapshot changes through a main-thread dispatcher made in the first test of this JVM,
     * whose looper later tests no longer run; send them here, as compose-ui-test does, then run the looper.
     */
    fun idle() {
        // Pending snapshot writes are applied first so the recomposition they trigger gets posted;
        // idle then runs every main-looper task that is due.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each test gets a new Application, but BbataDb keeps one process-wide instance on the first test's
     * files: drop it, so the node of this test opens its own empty database. Call from @Before.
     */
    fun freshDatabase() {
        // Reflects on the static field named instance of BbataDb and sets it to null, so the next
        // open creates a new database; this throws NoSuchFieldException if the field is renamed.
        BbataDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and lets background coroutines run) until [cond] holds, or fails after [ms]. */
    fun waitUntil(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        // The deadline uses wall-clock time because background coroutines run on real threads and
        // need real time to pass, not only looper time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Snapshot.sendApplyNotifications()
            // Each round advances looper time by 50 ms, so delayed main-thread work moves forward,
            // then sleeps 20 ms of real time for other threads; with the default 10_000 it keeps
            // polling until ten seconds of wall time have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for: $what")
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> =
        // Robolectric never draws, and Compose re-measures only from draw: lay out first, or new lazy items never appear.
        (listOf(activity.window.decorView) + dialogs()).flatMap { roots(it) }.onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** Every text and content description on screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { labels(it) }

    /**
     * Matches substrings across all labels, so '메시지 4' would also match a node showing '메시지 40'.
     */
    fun shows(activity: Activity, text: String): Boolean = texts(activity).any { it.contains(text) }

    /**
     * The label list in the failure message is built when waitFor is called, before any waiting,
     * so it shows the screen as it was at the start.
     */
    fun waitFor(activity: Activity, text: String, ms: Long = 10_000) =
        waitUntil("'$text' on screen; shown: ${texts(activity)}", ms) { shows(activity, text) }

    /** Taps the first clickable element showing [text] (the element itself or its nearest clickable parent). */
    fun click(activity: Activity, text: String) {
        // The first match in depth-first order wins, so an outer node whose label contains the
        // text is picked before its children.
        val target = nodes(activity).firstOrNull { n -> labels(n).any { it.contains(text) } }
            ?: throw AssertionError("no '$text' on screen; shown: ${texts(activity)}")
        var n: SemanticsNode? = target
        // Walks up through the parents until one carries OnClick; a Text inside a Button has no
        // OnClick of its own.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$text' is not clickable")
        // Calls the handler directly instead of hit-testing a position, so any element present in
        // the semantics tree can be clicked.
        action()
        idle()
    }

    /** Types [value] into the [index]th text field on screen. */
    fun type(activity: Activity, value: String, index: Int = 0) {
        // Text fields in tree order; index counts only nodes with SetText, so index 1 means the
        // second field on screen.
        val fields = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        assertTrue("only ${fields.size} text fields", fields.size > index)
        // SetText replaces the field's whole content rather than appending to it.
        fields[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Dialogs (AlertDialog) open windows of their own. */
    private fun dialogs(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    /**
     * A node's labels are its Text values, then its current editable text, then its content
     * descriptions; a node with none of these gives an empty list.
     */
    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /**
     * Recursive pre-order flatten, so a parent always comes before its children.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * A ViewRootForTest is returned without searching inside it; any other ViewGroup is searched
     * child by child, and plain views yield nothing.
     */
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
}
