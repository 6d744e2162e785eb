package link.bbata.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import link.bbata.BBataApp
import link.bbata.MainActivity
import link.bbata.R
import link.bbata.transport.Peer

/**
 * 대기 포그라운드 서비스 — 시작되면 노드를 돌리고, 피어 변동을 지켜보며 알림 문구를 갱신한다.
 */
class BBataService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "빠링 대기", NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val node = (application as BBataApp).node
        // Runs on every start request, because a service started with startForegroundService must
        // call startForeground promptly or the system ends it.
        // The text comes from the current peers, so a start with a friend linked keeps the count.
        startForegroundCompat("빠링 대기 중", nearbyText(node.peers.value))
        node.start()
        // The job lives in the companion object and outlives this instance, so repeated start
        // requests launch only one peer collector; onDestroy cancels it.
        if (watcher?.isActive != true) {
            watcher = node.scope.launch {
                node.peers.collectLatest { peers ->
                    val text = nearbyText(peers)
                    // A failed notify is dropped so the collector keeps running.
                    runCatching {
                        getSystemService(NotificationManager::class.java).notify(NOTI_ID, build("빠링 대기 중", text))
                    }
                }
            }
        }
        // Sticky restart may pass a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelled before the node stops, so the peers it clears post no notification again.
        watcher?.cancel(); watcher = null
        (application as BBataApp).node.stop()
        super.onDestroy()
    }

    private fun nearbyText(peers: List<Peer>): String {
        val ready = peers.count { it.identityKey != null }
        return if (ready > 0) "근처에 ${ready}명" else "주변 기기를 찾는 중"
    }

    private fun startForegroundCompat(title: String, text: String) {
        val n = build(title, text)
        // API 29부터 포그라운드 서비스 타입을 지정할 수 있다
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTI_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            startForeground(NOTI_ID, n)
        }
    }

    private fun build(title: String, text: String): Notification {
        // Fixed request code 0 reuses one PendingIntent, updated on each rebuild.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL).setContentTitle(title).setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_bbata)
            .setOngoing(true).setContentIntent(pi).build()
    }

    companion object {
        private const val CHANNEL = "bbata_standby"
        private const val NOTI_ID = 42
        private var watcher: Job? = null

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BBataService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BBataService::class.java))
        }
    }
}
