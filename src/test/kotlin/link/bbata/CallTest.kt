/*
 * Runs the app's node, A, against OtherDevice nodes in the same JVM that reach it over loopback.
 * The tests click through MainActivity with ComposeDriver and poll both sides' call state with
 * waitUntil. setUp gives every test pass-through Opus and AMR-WB codecs, a microphone paced at
 * real time, and an earpiece and a speaker; tearDown stops A and every device made through device.
 * Call cards are read only after awaitIdle on each store, so pending store work has finished
 * first.
 */
package link.bbata

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.media.ToneGenerator
import android.os.Vibrator
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.waitFor
import link.bbata.ComposeDriver.waitUntil
import link.bbata.Node.CallState
import link.bbata.transport.PeerState
import link.bbata.transport.TransportEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToneGenerator

/** Devices over loopback: A calls from the chat and the call overlay; B rings, answers, speaks and shows its camera, or rejects; B calls A; a busy, lost, silent or AMR-WB-only friend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CallTest {
    /**
     * These are getters, so every use reads the application Robolectric currently holds rather
     * than one captured when the test class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val node get() = (app as BBataApp).node
    private var b: OtherDevice? = null

    @get:Rule val fresh = FreshApp()

    @Before fun setUp() {
        OtherDevice.onWifiWithInternet(app)
        // Calls read from the microphone shadowed below, so the audio permission is granted before
        // any call starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone's Opus and AMR-WB encoders and decoders, as MediaCodecList lists them, with buffers that hold a
        // 20 ms frame (Robolectric's default 512 B overflows); these codecs pass the bytes through.
        val passThrough = ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
        // Each triple is a codec name, its MIME type and its sample rate: Opus at 48000 Hz and
        // AMR-WB at 16000 Hz.
        for ((codec, mime, rate) in listOf(Triple("opus", MediaFormat.MIMETYPE_AUDIO_OPUS, 48000),
                Triple("amrwb", MediaFormat.MIMETYPE_AUDIO_AMR_WB, 16000))) {
            ShadowMediaCodec.addEncoder("c2.test.$codec.encoder", passThrough)
            ShadowMediaCodec.addDecoder(mime, passThrough)
            // Lists one encoder and one decoder per codec, named c2.test.<codec>.encoder and
            // c2.test.<codec>.decoder, each with a mono format at that rate, so MediaCodecList
            // queries find them.
            for (encoder in listOf(true, false)) ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.$codec.${if (encoder) "encoder" else "decoder"}").setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(mime, rate, 1)).setIsEncoder(encoder).build()).build())
        }
        // A microphone gives 20 ms of sound every 20 ms (Robolectric's returns at once, which would spin).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read is full and filled with one constant byte; only the number of chunks
            // reaching the other side is checked.
            override fun readInByteArray(data: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); data.fill(7, off, off + n); return n
            }
        })
        // Builds an earpiece and a built-in speaker as the available communication devices, for
        // the speaker button the first test presses.
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    }

    /**
     * Stops A first, then every extra device, and clears the microphone source so no later test
     * inherits the 20 ms pacing.
     */
    @After fun tearDown() { node.stop(); others.forEach { it.shutdown() }; ShadowAudioRecord.clearSource() }

    /**
     * Every device made through device is kept here, so tearDown shuts it down even when an
     * assertion fails mid-test.
     */
    private val others = ArrayList<OtherDevice>()
    private fun device(name: String, seed: Byte) = OtherDevice(app, name, seed).also { others += it }

    /**
     * Returns the newest call card in the conversation with peer; last throws when there is none,
     * which fails the test.
     */
    private fun card(n: Node, peer: String) = n.store.conversation(peer).last { it.kind == "call" }

    /** This app's node (A) linked over the LAN to [b]'s node, and the app opened on B's chat. */
    private fun linkedTo(b: OtherDevice): MainActivity {
        b.linkNodes(node)
        // Set before the activity is built, so the activity starts already onboarded.
        Prefs(app).onboarded = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.route.value = Route.Chat(b.node.identity.hexPublic)
        // Waiting for the call button makes sure B's chat is on screen before the test clicks it.
        waitFor(a, "전화 걸기")
        return a
    }

    @Test
    fun answeredHeardAndHungUpThenRejectedThenAnsweredByAThenUnreachable() {
        val b = device("b", 2)
        val bKey = b.node.identity.hexPublic
        val aKey = node.identity.hexPublic
        val a = linkedTo(b)

        // A calls: ring-back here; B rings, vibrates and posts the call notification that opens the app on the call.
        click(a, "전화 걸기")
        waitFor(a, "전화를 거는 중...")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The pattern is checked, not isVibrating: both devices share this JVM's vibrator, which A's ring-back clears.
        waitUntil("B rings") { b.node.call.value is CallState.Incoming && vibrator.pattern?.contentEquals(longArrayOf(0, 1000, 1000)) == true }
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL }
        assertTrue(shadowOf(ring.contentIntent).savedIntent.getBooleanExtra(Notifier.EXTRA_INCOMING_CALL, false))

        // B answers: both Active on one codec, B's microphone chunks reach A's AudioCall, A mutes and turns the speaker on.
        b.node.answerCall()
        waitUntil("both active") { node.call.value is CallState.Active && b.node.call.value is CallState.Active }
        // Both sides list Opus and AMR-WB, and the call must settle on Opus; the next line checks
        // that B agreed.
        assertEquals(MediaFormat.MIMETYPE_AUDIO_OPUS, node.callCodec)
        assertEquals(node.callCodec, b.node.callCodec)
        waitFor(a, "서버를 거치지 않는 직접 통화입니다 · opus")
        // received counts what A's audio call has taken in; more than 10 shows sound is flowing,
        // not just one stray chunk.
        waitUntil("B's voice reaches A") { (node.audio?.received ?: 0) > 10 }
        click(a, "음소거")
        click(a, "스피커")
        assertTrue(node.muted && node.isSpeakerOn)

        // The LAN link carries video: B's camera frame shows on A.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        b.node.setCamera(true)
        // The frame is a real 8×8 JPEG, and A must end up with exactly these bytes, so the frame
        // passes through unchanged.
        b.node.sendVideoFrame(jpeg)
        waitUntil("frame arrives") { node.remoteFrame.value?.contentEquals(jpeg) == true }
        waitFor(a, "상대 화면")
        // On this 360×640 dp phone the video gives way to the controls: 끊기 is laid out inside the window.
        val hangUp = ComposeDriver.nodes(a).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "끊기" } == true }
        assertTrue("끊기 at ${hangUp.boundsInWindow}", hangUp.boundsInWindow.height > 20 &&
            hangUp.boundsInWindow.bottom <= a.window.decorView.height)

        // since is the call's start in wall-clock ms. Waiting until 1100 ms have passed makes
        // callSeconds at least 1 even when whole seconds are counted; for example, 1100 ms gives 1
        // s.
        val since = (node.call.value as CallState.Active).since
        waitUntil("a second of talk") { System.currentTimeMillis() - since > 1_100 }
        click(a, "끊기")
        // A hanging up ends B's call too, without B doing anything.
        waitUntil("B hung up too") { b.node.call.value == CallState.Idle && node.call.value == CallState.Idle }
        node.store.awaitIdle(); b.node.store.awaitIdle()
        // A placed this call, so A's card is mine and B's is not; both keep the answered result
        // and the duration.
        card(node, bKey).let { assertTrue(it.toString(), it.mine && it.callResult == "answered" && it.callSeconds >= 1) }
        card(b.node, aKey).let { assertTrue(it.toString(), !it.mine && it.callResult == "answered" && it.callSeconds >= 1) }
        waitFor(a, "건 전화 · 0:0")

        // A calls again; B rejects with a quick reason, which both cards keep.
        click(a, "전화 걸기")
        waitUntil("B rings again") { b.node.call.value is CallState.Incoming }
        // The first of B's quick reasons is sent, and it must appear on A's overlay and in both
        // cards.
        val why = b.node.rejectReasons.first()
        b.node.rejectCall(why)
        waitFor(a, "상대가 거절했습니다 · $why")
        assertEquals(CallState.Idle, node.call.value)
        node.store.awaitIdle(); b.node.store.awaitIdle()
        card(node, bKey).let { assertTrue(it.toString(), it.mine && it.callResult == "rejected" && it.callReason == why) }
        card(b.node, aKey).let { assertTrue(it.toString(), !it.mine && it.callResult == "rejected" && it.callReason == why) }

        // B calls; A answers from the overlay and hangs up: the cards follow who called, not who hung up.
        b.node.startCall(aKey)
        waitFor(a, "전화가 왔습니다")
        click(a, "받기")
        waitUntil("both active again") { node.call.value is CallState.Active && b.node.call.value is CallState.Active }
        click(a, "끊기")
        waitUntil("both idle") { b.node.call.value == CallState.Idle && node.call.value == CallState.Idle }
        node.store.awaitIdle(); b.node.store.awaitIdle()
        // Here B placed the call, so mine is false on A's card and true on B's, even though A hung
        // up.
        card(node, bKey).let { assertTrue(it.toString(), !it.mine && it.callResult == "answered") }
        card(b.node, aKey).let { assertTrue(it.toString(), it.mine && it.callResult == "answered") }

        // A friend who isn't near: the overlay says so, and its card stays after closing.
        val far = "cd".repeat(32)
        // Stored as a contact named 멀리, so its chat opens and shows that name.
        node.store.seeContact(far, "멀리")
        a.route.value = Route.Chat(far)
        waitFor(a, "멀리")
        click(a, "전화 걸기")
        waitFor(a, "신호가 잡히지 않습니다")
        click(a, "닫기")
        waitFor(a, "신호가 닿지 않아 걸지 못했습니다")
        assertEquals(CallState.Idle, node.call.value)
    }

    @Test
    fun aBusyFriendRefusesAndAnotherFriendsLostLinkLeavesTheCall() {
        val b = device("b", 2)
        val c = device("c", 3)
        val aKey = node.identity.hexPublic
        // A dials C too, at another loopback address (A keeps one LAN link per host).
        Prefs(c).useRelay = false
        c.node.start()
        Prefs(app).setLastEndpoint(c.node.identity.hexPublic, "127.0.0.2", c.node.transport.lan.listenPort())
        val a = linkedTo(b)
        // A is linked to C before the call starts, so C's later offer reaches an A that is already
        // busy.
        waitUntil("C linked") { c.node.peers.value.any { it.idKeyHex == aKey && it.state == PeerState.READY } }
        click(a, "전화 걸기")
        waitUntil("B rings") { b.node.call.value is CallState.Incoming }
        b.node.answerCall()
        waitUntil("both active") { node.call.value is CallState.Active && b.node.call.value is CallState.Active }

        // C calls A, who is busy: C's card says it was refused.
        c.node.startCall(aKey)
        // C goes back to Idle once refused; the label includes both states so a failing run shows
        // them.
        waitUntil("C refused, C is ${c.node.call.value}, A is ${node.call.value}") { c.node.call.value == CallState.Idle }
        c.node.store.awaitIdle()
        assertEquals("rejected", card(c.node, aKey).callResult)

        // C walks away: A's call with B goes on.
        c.shutdown()
        waitUntil("C's link gone") { node.peers.value.none { it.idKeyHex == c.node.identity.hexPublic && it.state == PeerState.READY } }
        // Gives any reaction to the lost link 300 ms to show before both calls are checked as
        // still active.
        Thread.sleep(300)
        assertTrue(node.call.value is CallState.Active && b.node.call.value is CallState.Active)
        click(a, "끊기")
    }

    @Test
    fun anUnansweredCallLeavesOneMissedCardEachSideAndACalleeThatVanishesIsUnreachable() {
        val b = device("b", 2)
        val bKey = b.node.identity.hexPublic
        val aKey = node.identity.hexPublic
        val a = linkedTo(b)
        click(a, "전화 걸기")
        waitUntil("B rings") { b.node.call.value is CallState.Incoming }
        // Nothing answers, so the test waits up to 70 s for both sides to drop the ring on their
        // own.
        waitUntil("the ring times out", 70_000) { node.call.value == CallState.Idle && b.node.call.value == CallState.Idle }
        // A short pause lets any late card writes be queued before awaitIdle. Comparing whole
        // lists fails on a duplicate missed card as well as on a wrong result.
        Thread.sleep(500)
        node.store.awaitIdle(); b.node.store.awaitIdle()
        assertEquals(listOf("missed"), node.store.conversation(bKey).filter { it.kind == "call" }.map { it.callResult })
        assertEquals(listOf("missed"), b.node.store.conversation(aKey).filter { it.kind == "call" }.map { it.callResult })

        // B's phone goes away while it rings: A says so at once and keeps an "unreachable" card.
        click(a, "전화 걸기")
        waitUntil("B rings again") { b.node.call.value is CallState.Incoming }
        // Stops B's node while it rings; A must notice within 5 s.
        b.node.stop()
        waitFor(a, "신호가 잡히지 않습니다", 5_000)
        node.store.awaitIdle()
        assertEquals("unreachable", card(node, bKey).callResult)
    }

    @Test
    fun anOfferOfOnlyAmrWbIsAnsweredAndSpokenInAmrWb() {
        // D runs only its transport, not a node, so the test sends D's call messages itself and
        // reads what reaches D through seen.
        val d = device("d", 4)
        val dKey = d.identity.hexPublic
        val aKey = node.identity.hexPublic
        Prefs(app).useRelay = false
        d.transport.start()
        Prefs(app).setLastEndpoint(dKey, "127.0.0.1", d.transport.lan.listenPort())
        node.start()
        waitUntil("D linked") { d.transport.peers.value.any { it.idKeyHex == aKey && it.state == PeerState.READY } }
        Prefs(app).onboarded = true
        // No route is set here; the incoming-call overlay must appear without D's chat being
        // opened.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // A phone with no Opus encoder offers AMR-WB alone; A answers from the overlay in AMR-WB.
        d.transport.sendCallOffer(aKey, listOf("amrwb"), emptyList())
        waitFor(a, "전화가 왔습니다")
        click(a, "받기")
        waitUntil("D got the answer") { d.seen<TransportEvent.CallAnswer>().isNotEmpty() }
        // single also checks that D got exactly one answer.
        assertEquals("amrwb", d.seen<TransportEvent.CallAnswer>().single().codec)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AMR_WB, node.callCodec)
        waitFor(a, "직접 통화입니다 · amr-wb")
        // More than 5 audio messages at D show that A encodes and sends in AMR-WB.
        waitUntil("A's voice reaches D") { d.seen<TransportEvent.CallAudio>().size > 5 }
        click(a, "끊기")
    }

    /** Robolectric has no JPEG encoder for YuvImage: this one hands back the NV21 frame it was given. */
    @Implements(YuvImage::class)
    class RawJpeg {
        companion object {
            /**
             * Writes the NV21 input to the output stream as it is and reports success, so the
             * compressed result is byte for byte the frame jpegOf built.
             */
            @JvmStatic @Implementation
            fun nativeCompressToJpeg(yuv: ByteArray, format: Int, w: Int, h: Int, offsets: IntArray, strides: IntArray,
                                     quality: Int, out: OutputStream, storage: ByteArray): Boolean { out.write(yuv); return true }
        }
    }

    @Test
    @Config(shadows = [RawJpeg::class])
    fun aCameraFrameWithPaddedRowsAndPlanarChromaIsSentAsWholeNv21() {
        // A 32×32 frame as some cameras hand it: every row padded by 8 bytes, U and V planar (pixel stride 1).
        val w = 32; val h = 32
        // Builds a plane buffer of rowStride × rows bytes: each row holds px(row, column) in its
        // first rowStride − 8 bytes and zeros in the last 8. For example, a luma row of 40 bytes
        // is 32 values followed by 8 zeros.
        fun plane(rowStride: Int, rows: Int, px: (Int, Int) -> Int) = object : ImageProxy.PlaneProxy {
            val bytes: ByteBuffer = ByteBuffer.wrap(ByteArray(rowStride * rows) { i ->
                if (i % rowStride < rowStride - 8) px(i / rowStride, i % rowStride).toByte() else 0 })
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer() = bytes
        }
        // Luma varies by row and by 8-column band; for example, row 2, column 17 is 16 + 8 + 2 =
        // 26. A row copied with its padding, or out of order, therefore breaks the comparison.
        val luma = { r: Int, c: Int -> 16 + r * 4 + c / 8 }
        // Plane 0 is luma, plane 1 is U filled with 90, and plane 2 is V filled with 240; the
        // chroma planes are half size in each direction and padded too.
        val planes = arrayOf(plane(w + 8, h, luma), plane(w / 2 + 8, h / 2) { _, _ -> 90 }, plane(w / 2 + 8, h / 2) { _, _ -> 240 })
        val frame = object : ImageProxy {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getPlanes() = planes
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) {}
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage(): Image? = null
        }
        // jpegOf is a top-level function in VideoCall.kt, reached through its file class by
        // reflection; isAccessible lets the call through whatever its visibility.
        val jpegOf = Class.forName("link.bbata.ui.VideoCallKt").getDeclaredMethod("jpegOf", ImageProxy::class.java)
            .apply { isAccessible = true }
        // NV21: the rows without their padding, then V and U taking turns.
        val nv21 = ByteArray(w * h) { luma(it / w, it % w).toByte() } + ByteArray(w * h / 2) { (if (it % 2 == 0) 240 else 90).toByte() }
        // The expected array is 1024 luma bytes, then 512 chroma bytes with V (240) at even
        // indexes and U (90) at odd ones.
        assertArrayEquals(nv21, jpegOf.invoke(null, frame) as ByteArray)
    }
}
