/*
 * Drives the first launch through onboarding. Naming the user, passing the permissions step and
 * confirming the recovery phrase end on Home. The name must then be in both the node's identity
 * and the stored one, and the onboarded flag must be set. The restore path must refuse a 23-word
 * phrase with a message, then accept the full phrase and write that identity to storage.
 */
package link.bbata

import android.content.ComponentName
import link.bbata.identity.Identity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule val fresh = FreshApp()

    @Test
    fun firstLaunchNamesTheUserAndLandsOnHome() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeDriver.waitFor(a, "빠링에 오신 것을 환영합니다")
        // The name field is the only text field at this point, so the default index 0 reaches it.
        ComposeDriver.type(a, "민지")
        ComposeDriver.click(a, "다음")
        ComposeDriver.waitFor(a, "필요한 권한 켜기")
        ComposeDriver.click(a, "다음")
        ComposeDriver.waitFor(a, "복구 구문을 적어 두세요")
        ComposeDriver.click(a, "적어 두었습니다")

        assertEquals(Route.Home, a.route.value)
        assertEquals("민지", (app as BBataApp).node.identity.displayName)
        assertEquals("민지", Identity.loadOrCreate(app).displayName)
        assertTrue(Prefs(app).onboarded)
    }

    @Test
    fun restoreRefusesAMistypedPhraseThenRestoresAnotherIdentity() {
        // Without a launch intent Restart.now returns before it exits the process (which would end the test JVM).
        shadowOf(app.packageManager).clearIntentFilterForActivity(ComponentName(app, MainActivity::class.java))
        // A seed unlike the other tests' (each byte i*7+1), so after restore the stored key can
        // match only if it was written from this phrase.
        val other = Identity.fromSeed(ByteArray(32) { (it * 7 + 1).toByte() })
        val phrase = other.recoveryCode()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeDriver.click(a, "쓰던 신원 되살리기")

        // Index 1, because the phrase field is the second text field on the restore screen;
        // dropping the last word leaves 23 words, which the screen reports and refuses while
        // staying on Onboarding.
        ComposeDriver.type(a, phrase.substringBeforeLast(" "), 1)
        ComposeDriver.click(a, "이 구문으로 되살리기")
        ComposeDriver.waitFor(a, "23개를 읽었습니다")
        assertEquals(Route.Onboarding, a.route.value)

        ComposeDriver.type(a, phrase, 1)
        ComposeDriver.click(a, "이 구문으로 되살리기")
        ComposeDriver.waitFor(a, "앱을 닫고 다시 열어 주세요")
        // After a full phrase, the identity on disk is the restored one and onboarding counts as
        // done.
        assertArrayEquals(other.publicKey, Identity.loadOrCreate(app).publicKey)
        assertTrue(Prefs(app).onboarded)
    }
}
