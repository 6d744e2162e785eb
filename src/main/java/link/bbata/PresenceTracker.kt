package link.bbata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks whether the screen is on AND whether the app process is in the
 * foreground; [active] is true when both hold.
 *
 * Screen state comes from a BroadcastReceiver for the system screen
 * actions; foreground state from a [DefaultLifecycleObserver] registered
 * against [ProcessLifecycleOwner] — the lifecycle of the process, not the
 * activity, so activity recreation doesn't flip the state.
 */
class PresenceTracker(private val ctx: Context) {

    /**
     * Stays false until start() runs recompute().
     */
    private val _active = MutableStateFlow<Boolean>(false)
    val active: StateFlow<Boolean> = _active

    /**
     * Broadcasts only report changes, so the initial screen state is read once from PowerManager.
     */
    private var screenOn: Boolean = isScreenOnNow()
    private var appForeground: Boolean = false

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            when (i?.action) {
                // Unlocking also counts as the screen being on.
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    screenOn = true
                    recompute()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    screenOn = false
                    recompute()
                }
            }
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            appForeground = true
            recompute()
        }
        override fun onStop(owner: LifecycleOwner) {
            appForeground = false
            recompute()
        }
    }

    /** Registers the screen receiver and the process lifecycle observer. */
    fun start() {
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // Screen on/off actions can only be received by a receiver registered at runtime. Failures
        // are swallowed.
        runCatching { ctx.registerReceiver(screenReceiver, f) }
        runCatching {
            // A new observer is brought up to the current lifecycle state, so onStart fires at
            // once if the app is already foreground.
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
        // Publishes the combined state even if no event arrives.
        recompute()
    }

    fun stop() {
        // Unregistering a receiver that isn't registered throws; runCatching lets stop() run
        // before start() or twice.
        runCatching { ctx.unregisterReceiver(screenReceiver) }
        runCatching {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        }
    }

    private fun recompute() {
        _active.value = screenOn && appForeground
    }

    private fun isScreenOnNow(): Boolean {
        return runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // If the query fails, the screen is treated as off.
            pm.isInteractive
        }.getOrDefault(false)
    }
}
