package link.bbata

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import link.bbata.service.BBataService
import link.bbata.ui.AddResult
import link.bbata.ui.CallOverlay
import link.bbata.ui.CoViewOverlay
import link.bbata.ui.addContactFromCode

/** The one activity: shows the current [Route] through [MainContent], with the call overlay on top. */
class MainActivity : ComponentActivity() {

    private val node get() = (application as BBataApp).node

    /** A field, so that intents (notifications, contact links) can change the screen. */
    val route = mutableStateOf<Route>(Route.Home)

    // Whatever the answer, the service starts; Bluetooth only widens who can be met.
    private val enableBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        BBataService.start(this)
    }
    private val askConnect = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) askBluetoothOn() else BBataService.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val onboarded = Prefs(this).onboarded
        route.value = if (onboarded) Route.Home else Route.Onboarding
        if (onboarded) ensureBluetoothThenStart()
        handleIntent(intent)
        setContent {
            val content = MainContent(node, this@MainActivity, node.running.collectAsState(), this@MainActivity, route)
            MaterialTheme {
                Box {
                    // Called through a lambda: the class gets no generic invoke bridge for Scaffold to call.
                    Scaffold { pad -> content(pad) }
                    CoViewOverlay(node)
                    CallOverlay(node)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.getBooleanExtra(Notifier.EXTRA_INCOMING_CALL, false)) {
            // The call overlay appears from node.call; this only lets it show over the lock screen.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        intent.getStringExtra(Notifier.EXTRA_OPEN_CHAT)?.let { route.value = Route.Chat(it) }
        val link = intent.data?.toString()
        if (intent.action == Intent.ACTION_VIEW && link != null) {
            // The same path a scanned QR takes, so a link is refused or added exactly as a scan would be.
            when (val r = addContactFromCode(node, link)) {
                is AddResult.Added -> route.value = Route.Chat(r.key)
                is AddResult.Refused -> Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Asks to turn Bluetooth on when it is off (BLUETOOTH_CONNECT first on 31+), then starts the standby service. */
    fun ensureBluetoothThenStart() {
        if (Build.VERSION.SDK_INT >= 31 && !AppPermissions.granted(this, Manifest.permission.BLUETOOTH_CONNECT)) {
            askConnect.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            askBluetoothOn()
        }
    }

    private fun askBluetoothOn() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter != null && !adapter.isEnabled) {
            runCatching { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                .onFailure { BBataService.start(this) }
        } else {
            BBataService.start(this)
        }
    }
}
