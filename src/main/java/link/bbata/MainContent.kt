/*
 * Acts as the app's screen switcher: it is used as a composable that takes scaffold padding, reads
 * the shared route state and draws the one screen that route names. Each screen gets callbacks
 * that only write a new Route into that state. The write triggers recomposition and shows the new
 * screen. Back paths are fixed per screen rather than kept on a stack.
 */
package link.bbata

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import link.bbata.service.BBataService
import link.bbata.ui.DiagnosticsScreen
import link.bbata.ui.ChatScreen
import link.bbata.ui.HomeScreen
import link.bbata.ui.MyQrScreen
import link.bbata.ui.OnboardingScreen
import link.bbata.ui.ScanQrScreen
import link.bbata.ui.SettingsScreen
import link.bbata.ui.VerifyScreen

/** Shows the screen for the current [Route] inside the scaffold padding and switches routes on navigation. */
internal class MainContent(
    private val node: Node,
    private val activity: MainActivity,
    private val running: State<Boolean>,
    private val context: Context,
    private val route: MutableState<Route>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Reading route.value here subscribes this composable to route changes, and binding it
            // to r gives the Chat and Verify branches access to their peer key.
            when (val r = route.value) {
                // When onboarding finishes, the route moves to Home first, and then the activity
                // is asked to make sure Bluetooth is ready and start the service.
                Route.Onboarding -> OnboardingScreen(node, { route.value = Route.Home; activity.ensureBluetoothThenStart() })
                // Home gets running.value, so it recomposes when the service starts or stops. The
                // focused variant also carries a message id for Chat to show.
                Route.Home -> HomeScreen(
                    node,
                    running = running.value,
                    onOpenChat = { key: String -> route.value = Route.Chat(peerKey = key) },
                    onOpenSettings = { route.value = Route.Settings },
                    onOpenChatFocused = { key, id -> route.value = Route.Chat(peerKey = key, focusId = id) },
                )
                is Route.Chat -> ChatScreen(
                    node,
                    r.peerKey,
                    onBack = { route.value = Route.Home },
                    onOpenVerify = { route.value = Route.Verify(r.peerKey) },
                    focusMessageId = r.focusId,
                )
                is Route.Verify -> VerifyScreen(node, r.peerKey, onBack = { route.value = Route.Chat(r.peerKey) })
                // Back from Verify rebuilds Chat with only the key, so any earlier focusId is
                // dropped.
                Route.Settings -> SettingsScreen(
                    node,
                    onBack = { route.value = Route.Home },
                    onOpenDiagnostics = { route.value = Route.Diagnostics },
                    onOpenMyQr = { route.value = Route.MyQr },
                )
                // Back from Diagnostics, MyQr and ScanQr leads to their parent screen, not Home.
                Route.Diagnostics -> DiagnosticsScreen(
                    node,
                    onBack = { route.value = Route.Settings },
                    onToggleService = {
                        // Stop the service while it runs, otherwise start it.
                        if (running.value) BBataService.stop(context) else activity.ensureBluetoothThenStart()
                    },
                )
                Route.MyQr -> MyQrScreen(
                    node,
                    onBack = { route.value = Route.Settings },
                    onScanPeer = { route.value = Route.ScanQr },
                )
                // After a peer is added, its chat opens directly. Back from that chat then goes to
                // Home, skipping MyQr.
                Route.ScanQr -> ScanQrScreen(
                    node,
                    onBack = { route.value = Route.MyQr },
                    onAdded = { key -> route.value = Route.Chat(peerKey = key) },
                )
            }
        }
    }
}
