/*
 * Checks the diagnostics screen. It must show a pushed log line and the size of files under
 * files/xfer, clear those files, and start and stop BBataService from its standby button. The
 * Bluetooth permission and an enabled adapter are set before the activity is built, and the
 * service queue is emptied after launch, so only the toggle's requests are seen.
 */
package link.bbata

import android.Manifest
import android.bluetooth.BluetoothManager
import android.text.format.Formatter
import java.io.File
import link.bbata.ComposeDriver.click
import link.bbata.ComposeDriver.waitFor
import link.bbata.service.BBataService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    @get:Rule val fresh = FreshApp()

    @Test
    fun showsLogAndFilesAndTogglesService() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).onboarded = true
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // A single 5000-byte file, so the screen reports 5000 formatted by formatShortFileSize,
        // and 0 after clearing.
        File(app.filesDir, "xfer").apply { mkdirs() }.resolve("photo.jpg").writeBytes(ByteArray(5000))
        val node = (app as BBataApp).node
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).clearStartedServices()   // launch already asked for the service
        node.pushLog("진단용 기록 한 줄")
        activity.route.value = Route.Diagnostics

        waitFor(activity, "진단용 기록 한 줄")
        waitFor(activity, "사용 중 " + Formatter.formatShortFileSize(app, 5000))
        click(activity, "받은 파일 지우기")
        waitFor(activity, "사용 중 " + Formatter.formatShortFileSize(app, 0))
        waitFor(activity, "받은 파일을 정리했습니다")

        click(activity, "대기 켜기")
        assertEquals(BBataService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The test creates the service itself and delivers one start command; only after that does
        // the button read '대기 끄기'.
        Robolectric.buildService(BBataService::class.java).create().startCommand(0, 1)
        waitFor(activity, "대기 끄기")
        click(activity, "대기 끄기")
        // Stopping is checked through the shadow's stopped-service queue, just as starting was
        // checked through the started-service queue.
        assertEquals(BBataService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
