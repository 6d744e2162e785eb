/*
 * Tests the QR and link paths for adding friends. The My QR screen must draw a code that decodes
 * back to this identity and share an invite link. A scanned friend code must add a verified
 * contact with its relay key and open the chat, and a malformed code must be refused. An incoming
 * link must add a contact under the default name, while this node's own link is refused. The
 * verify screen must show the number the friend computes and toggle verification. The camera is
 * replaced through the mutable bindQrCamera, which is saved when the test object is made and put
 * back after every test.
 */
package link.bbata

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.RGBLuminanceSource
import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.nodes
import link.bbata.ComposeDriver.shows
import link.bbata.ComposeDriver.waitFor
import link.bbata.ComposeDriver.waitUntil
import link.bbata.identity.ContactCode
import link.bbata.identity.Identity
import link.bbata.ui.bindQrCamera
import link.bbata.ui.decodeQr
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

// Native graphics, so the My QR screen really draws pixels that can be decoded.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class QrTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val node get() = (app as BBataApp).node
    private val friend = Identity.fromSeed(ByteArray(32) { 3 }, "민지")
    /**
     * JUnit makes a new instance per test, so this holds the binder from before the test, and
     * restoreCamera puts it back so one test's fake camera never reaches the next.
     */
    private val realCamera = bindQrCamera

    @get:Rule val fresh = FreshApp()

    @After fun restoreCamera() { bindQrCamera = realCamera }

    /**
     * Sets the onboarded flag before the build, so the activity starts past onboarding; intent,
     * when given, is the launch intent.
     */
    private fun launch(intent: Intent? = null) = run {
        Prefs(app).onboarded = true
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Copies the bitmap's ARGB pixels row by row, with a stride equal to its width, into a ZXing
     * luminance source.
     */
    private fun luma(b: Bitmap) = RGBLuminanceSource(b.width, b.height,
        IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) })

    /** Robolectric has no camera: the scan screen's camera sees [content]'s QR in every frame instead. */
    private fun cameraSees(content: String) {
        val frame = luma(ContactCode.bitmap(content)!!)
        // The fake binder ignores its first two arguments, calls onFrame once with the same frame,
        // and returns an empty lambda.
        bindQrCamera = { _, _, onFrame -> onFrame(frame); {} }
    }

    @Test
    fun myQrDecodesToThisIdentityAndSharesTheLink() {
        val activity = launch().get()
        activity.route.value = Route.MyQr
        waitFor(activity, "내 QR 코드")
        assertTrue(shows(activity, node.identity.shortIdForDisplay))

        // Finds the QR image by its content description and takes its bounds in the window.
        val box = nodes(activity).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("내 QR 코드") == true }.boundsInWindow
        val root = activity.window.decorView
        // Draws the whole decor view, then crops it to those bounds; native graphics mode means
        // the crop holds real pixels.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Crop, luminance, decode to a string, then ContactCode.decode; each !! fails the test if
        // its step found nothing.
        val code = ContactCode.decode(decodeQr(luma(Bitmap.createBitmap(shot, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())))!!)!!
        assertArrayEquals(node.identity.publicKey, code.key)
        assertArrayEquals(node.identity.staticX25519Public, code.relayKey)

        click(activity, "링크로 초대하기")
        // The share goes through a chooser, and the intent it wraps is stored under EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text must contain the link built from the public key, the name and the relay
        // key.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(ContactCode.link(node.identity.publicKey, node.identity.displayName, node.identity.staticX25519Public)))
    }

    @Test
    fun scannedFriendQrAddsVerifiedContactAndOpensChat() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The code carries the key, the name and the relay key, so the contact gets all three.
        cameraSees(ContactCode.encode(friend.publicKey, friend.displayName, friend.staticX25519Public))
        val activity = launch().get()
        activity.route.value = Route.MyQr
        waitFor(activity, "친구 QR 스캔")
        click(activity, "친구 QR 스캔")

        // Polls until the route moves to the friend's chat, which happens only after the scan has
        // been handled.
        waitUntil("chat opens") { activity.route.value == Route.Chat(friend.hexPublic) }
        val c = node.store.contact(friend.hexPublic)!!
        assertEquals("민지", c.name)
        assertTrue(c.verified)
        assertEquals(Identity.hex(friend.staticX25519Public), c.relayKeyHex)
    }

    @Test
    fun malformedQrIsRefusedWithAMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Content that ContactCode must reject: the screen stays on ScanQr and no contact is
        // added.
        cameraSees("bbata:zz:누구")
        val activity = launch().get()
        activity.route.value = Route.ScanQr

        waitFor(activity, "빠링 친구 코드가 아닙니다")
        assertEquals(Route.ScanQr, activity.route.value)
        assertTrue(node.store.contacts.value.isEmpty())
    }

    @Test
    fun linkAddsContactWithFallbackNameButOwnLinkIsRefused() {
        // A link to this node's own key: the app stays on Home and shows a toast instead of adding
        // a contact.
        val own = Intent(Intent.ACTION_VIEW, Uri.parse(ContactCode.link(node.identity.publicKey, node.identity.displayName)))
        val controller = launch(own)
        assertEquals(Route.Home, controller.get().route.value)
        assertEquals("내 코드입니다. 친구의 코드를 읽어 주세요.", ShadowToast.getTextOfLatestToast())
        assertTrue(node.store.contacts.value.isEmpty())

        // newIntent delivers a second link to the running activity; with an empty name, the
        // contact falls back to Identity.DEFAULT_NAME.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(ContactCode.link(friend.publicKey, ""))))
        assertEquals(Route.Chat(friend.hexPublic), controller.get().route.value)
        assertEquals(Identity.DEFAULT_NAME, node.store.contact(friend.hexPublic)!!.name)
    }

    @Test
    fun verifyShowsTheNumberTheFriendSeesAndToggles() {
        node.store.seeContact(friend.hexPublic, "민지")
        val activity = launch().get()
        activity.route.value = Route.Verify(friend.hexPublic)

        // The friend's device computes it from the other side of the pair.
        waitFor(activity, friend.safetyNumber(node.identity.publicKey).toString())
        click(activity, "확인됨으로 표시")
        assertTrue(node.store.contact(friend.hexPublic)!!.verified)
        click(activity, "확인 취소")
        assertFalse(node.store.contact(friend.hexPublic)!!.verified)
        // Back from Verify returns to that friend's chat.
        click(activity, "뒤로")
        assertEquals(Route.Chat(friend.hexPublic), activity.route.value)
    }
}
