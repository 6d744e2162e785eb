package link.bbata

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import link.bbata.service.BBataService

/**
 * App restart: schedules a relaunch of the launcher activity [GAP_MS] from
 * now via [AlarmManager], stops the background service, then exits the
 * process.
 */
object Restart {
    private const val RESTART_ID = 9701
    private const val GAP_MS = 400L

    /** Schedules a relaunch and exits the current process; returns without
     *  exiting if no launch intent exists or the alarm can't be set. */
    fun now(ctx: Context) {
        // NEW_TASK is needed when ctx is not an Activity; CLEAR_TASK drops the old back stack.
        val launch: Intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ?: return
        // CANCEL_CURRENT replaces any earlier pending restart with this request code.
        val pi = PendingIntent.getActivity(
            ctx, RESTART_ID, launch,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        runCatching {
            val am = ctx.getSystemService(AlarmManager::class.java)
            // The system holds the alarm, so it fires about 400 ms later, after this process has
            // exited.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + GAP_MS, pi)
        }.onFailure { return }
        // Stop the background service before the process exits.
        runCatching { BBataService.stop(ctx) }
        // Reached only once the relaunch alarm is set.
        Runtime.getRuntime().exit(0)
    }
}
