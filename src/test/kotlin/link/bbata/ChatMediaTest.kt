/*
 * Opens MainActivity for a stored contact and drives the chat through ComposeDriver, then checks
 * the stored messages and the viewers shown. System pickers and media playback are answered
 * through Robolectric shadows. The first two tests attach files and record a voice note. The third
 * marks the contact reachable by setting the transport's peer list and emits co-view events
 * through a NodeEventCollector on the node.
 */
package link.bbata

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.shows
import link.bbata.ComposeDriver.waitFor
import link.bbata.ComposeDriver.waitUntil
import link.bbata.data.StoredMessage
import link.bbata.identity.Identity
import link.bbata.media.VoicePlayer
import link.bbata.transport.Peer
import link.bbata.transport.PeerState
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Native graphics, as the app's start runs: pictures decode through the real BitmapFactory. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The database outlives each test, so every test talks to its own contact [key]. */
    private fun launch(key: String, chat: Boolean): Pair<MainActivity, Node> {
        Prefs(app).onboarded = true
        val node = (app as BBataApp).node
        // seeContact stores the name that the waitFor below looks for on either screen.
        node.store.seeContact(key, "민지")
        // A chat that opens empty doesn't show its first new message under Robolectric (ChatScreen's
        // list appears with zero bounds), so each chat starts with one message.
        node.store.add(StoredMessage(id = "hi$key", peer = key, mine = false, text = "안녕", ts = 1))
        // awaitIdle lets the store finish the write before the activity opens.
        node.store.awaitIdle()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (chat) a.route.value = Route.Chat(key)
        waitFor(a, "민지")
        return a to node
    }

    /**
     * Taps the attach button and answers the system picker with [f], as the picker would. The card
     * before it is removed first: the test screen is small and the chat doesn't scroll new cards in.
     */
    private fun pick(a: Activity, node: Node, key: String, f: File): StoredMessage {
        node.store.conversation(key).filter { it.kind == "file" }.forEach { node.store.delete(it.id) }
        click(a, "파일 첨부")
        // The request the attach click started is taken back from the shadow activity, so the
        // result can be delivered to it.
        val req = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitFor(a, f.name)
        // The newest message is the card for f, since the old file cards were deleted above.
        return node.store.conversation(key).last()
    }

    private fun file(name: String, body: ByteArray) = File(app.cacheDir, name).apply { writeBytes(body) }

    /**
     * Flattens the view tree depth-first, each view before its children, to find the VideoView
     * hosted inside the Compose window.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @get:Rule val fresh = FreshApp()

    @Test
    fun pickedFilesAreQueuedAndOpen() {
        val key = "c1".repeat(32)
        val (a, node) = launch(key, chat = true)
        val sent = pick(a, node, key, file("메모.txt", "hello".toByteArray()))
        // A freshly picked file is a pending file card that is still short of full progress.
        assertTrue(sent.pending && sent.kind == "file" && sent.progress < 1f)
        // sourcePath points to a readable file holding the picked content.
        assertEquals("hello", File(sent.sourcePath!!).readText())
        // The size label is 5 B, for the five bytes of hello.
        assertTrue(shows(a, "5 B"))
        click(a, "공유")
        // Sharing starts a chooser whose EXTRA_INTENT is the share intent; its stream URI must
        // come from the link.bbata.files authority.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("link.bbata.files", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // A real 8×8 PNG, which native graphics decode, so the viewer must not show its error
        // text.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(a, node, key, file("cat.png", png.toByteArray()))
        click(a, "cat.png")
        waitUntil("image viewer") { ComposeDriver.texts(a).contains("사진") }
        assertFalse("the picture decodes", shows(a, "사진을 열 수 없습니다"))
        click(a, "← 닫기")

        pick(a, node, key, file("doc.pdf", MINI_PDF.toByteArray()))
        click(a, "열기")
        // PdfRenderer has no Robolectric shadow and reads no pages, so here the viewer says it can't open them.
        waitUntil("pdf viewer") { shows(a, "1 / ") || shows(a, "문서를 열 수 없습니다") }
        click(a, "← 닫기")

        // 32 zero bytes are enough, because only the path handed to the VideoView is checked, not
        // playback.
        pick(a, node, key, file("clip.mp4", ByteArray(32)))
        click(a, "clip.mp4")
        waitUntil("player") { views(a.window.decorView).any { it is VideoView } }
        val player = views(a.window.decorView).filterIsInstance<VideoView>().single()
        assertTrue(shadowOf(player).videoPath.endsWith("clip.mp4"))
        click(a, "← 닫기")
    }

    @Test
    fun voiceNoteIsRecordedSentAndPlays() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val key = "c2".repeat(32)
        val (a, node) = launch(key, chat = true)
        val t0 = System.currentTimeMillis()
        click(a, "음성 메시지 녹음")
        // Robolectric's MediaRecorder writes nothing; the note is the file VoiceRecorder named v_<start ms>.m4a.
        for (t in t0..System.currentTimeMillis()) File(app.filesDir, "voice/v_$t.m4a").writeBytes(ByteArray(10))
        // The loop above wrote one file per millisecond from t0 to now, which covers whichever
        // start time the recorder took; for example, a click spanning 3 ms writes 4 files.
        waitFor(a, "녹음 중 1초")
        click(a, "전송")
        waitFor(a, "음성 1초")
        val note = node.store.conversation(key).last()
        assertEquals("음성 1초", note.fileName)

        val path = note.sourcePath!!
        // Registers a 1000 ms duration for that path, so ShadowMediaPlayer can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        click(a, "재생")
        waitFor(a, "재생 중")
        // VoicePlayer.playingPath names the note being played.
        assertEquals(path, VoicePlayer.playingPath)
        click(a, "정지")
    }

    @Test
    fun coViewFromPeerFollowsSyncAndEnds() {
        val key = "c3".repeat(32)
        val clip = file("film.mp4", ByteArray(32)).absolutePath
        val (a, node) = launch(key, chat = false)
        // A received file message, f1, whose filePath is the clip, for the co-view to open.
        node.store.add(StoredMessage(id = "f1", peer = key, mine = false, text = "film.mp4", ts = 2,
            kind = "file", fileName = "film.mp4", fileSize = 32, filePath = clip))
        // The peer is in reach, as the transport would report it; otherwise the co-view ends itself.
        @Suppress("UNCHECKED_CAST")
        val peers = node.transport.javaClass.getDeclaredField("_peers").apply { isAccessible = true }
            .get(node.transport) as MutableStateFlow<List<Peer>>
        // One READY peer carrying the contact's key bytes, which the node must then report as a
        // reachable friend.
        peers.value = listOf(Peer("e", "a", "민지", Identity.unhex(key), state = PeerState.READY))
        waitUntil("peer reachable") { node.friends.value.any { it.idKeyHex == key && it.reachable } }
        // Events are emitted through a NodeEventCollector built on the node and its scope, and the
        // screen is then watched for the result.
        val events = NodeEventCollector(node, node.scope)

        // Home is open: the overlay shows the co-view over it.
        runBlocking { events.emit(TransportEvent.ViewStarted(key, "f1", "film.mp4", "video")) }
        waitFor(a, "상대가 보여주는 중입니다")
        val player = views(a.window.decorView).filterIsInstance<VideoView>().single()
        // Syncs to 5000 ms and playing; the player must jump there and play.
        runBlocking { events.emit(TransportEvent.ViewSynced(key, 1f, 0f, 0f, 0, posMs = 5000, playing = true)) }
        waitUntil("player follows the sync") { player.currentPosition == 5000 && player.isPlaying }
        runBlocking { events.emit(TransportEvent.ViewEnded(key)) }
        waitUntil("co-view closed") { !shows(a, "상대가 보여주는 중입니다") }

        runBlocking { events.emit(TransportEvent.ViewStarted(key, "f1", "film.mp4", "video")) }
        waitFor(a, "상대가 보여주는 중입니다")
        // Emptying the peer list makes the friend unreachable, and the open co-view must then
        // close with no event sent.
        peers.value = emptyList()
        waitUntil("co-view ends when the peer leaves") { node.coView.value == null && !shows(a, "상대가 보여주는 중입니다") }
    }

    private companion object {
        // One blank page.
        const val MINI_PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
            "trailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
