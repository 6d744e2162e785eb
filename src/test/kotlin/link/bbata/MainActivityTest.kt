/*
 * Launches the app as a device would. On the first run the activity lands on onboarding, and that
 * screen is saved as a screenshot. Once onboarded, a new activity lands on Home and asks to start
 * BBataService. Native graphics mode and a fixed 360x640 dp xhdpi screen let the decor view draw
 * real pixels at a known size.
 */
package link.bbata

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import link.bbata.service.BBataService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host: Robolectric launches BBataApp and MainActivity as a device would and
 * saves what the first screen shows to target/screenshots/first-screen.png (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule val fresh = FreshApp()

    @Test
    fun firstRunShowsOnboardingAndTheNextRunHome() {
        // Runs androidx.startup's provider under the authority link.bbata.androidx-startup before
        // the first activity is built, so its initializers run first.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "link.bbata.androidx-startup")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeDriver.waitFor(first, "빠링에 오신 것을 환영합니다")
        assertEquals(Route.Onboarding, first.route.value)
        screenshot(first, "first-screen")

        // Marks onboarding done without going through its screens; the next activity is built
        // after this and reads the flag.
        Prefs(app).onboarded = true
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeDriver.waitFor(next, "아직 친구가 없습니다")
        assertEquals(Route.Home, next.route.value)
        // Landing on Home starts standby (Bluetooth is off under Robolectric: the request is answered first).
        shadowOf(next).receiveResult(shadowOf(next).nextStartedActivityForResult.intent, 0, null)
        assertEquals(BBataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun screenshot(activity: MainActivity, name: String) {
        val decor = activity.window.decorView
        // The bitmap is sized to the laid-out decor view; at the configured xhdpi density each dp
        // is two pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the test run's working directory, and missing parent directories
        // are created.
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This only checks that bytes were written, not what the image shows.
        assertTrue(out.length() > 0)
    }
}
