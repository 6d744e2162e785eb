package link.bbata

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 수신 알림 — 탭하면 해당 채팅.
 *
 * 화면에 이미 열린 채팅이면 알리지 않고, 알림 끔·개별 음소거·'미리보기' 설정은 여기서 거른다.
 */
class Notifier(private val ctx: Context) {
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    // 화면에 열린 채팅의 키 — 이 채팅의 메시지는 알리지 않는다.
    @Volatile var openChatKey: String? = null

    /**
     * Each channel is created only when its ID is missing. After creation the system keeps the
     * user's own settings for it, so a rerun leaves those untouched.
     */
    init {
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "메시지", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "새 메시지가 도착했을 때 알립니다"
                    enableVibration(true)
                }
            )
        }
        // The old call channel is only deleted while the new one is absent, so this cleanup runs
        // once per install rather than on every start.
        if (nm.getNotificationChannel(CALL_CHANNEL) == null) {
            // 구 통화 채널('bbata_calls')이 남아 있으면 치운다 — 채널 설정은 바꿀 수 없어
            // 새 ID 로 채널을 새로 만든다.
            runCatching { nm.deleteNotificationChannel(OLD_CALL_CHANNEL) }
            // 소리도 진동도 싣지 않은 통화 채널.
            nm.createNotificationChannel(
                NotificationChannel(CALL_CHANNEL, "통화", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "전화가 왔을 때 울립니다"
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
    }

    /** 음성 통화 수신 알림 — 풀스크린 인텐트를 함께 건다. */
    fun notifyIncomingCall(peerKey: String, senderName: String) {
        // Unlike the message intent, this one also carries NEW_TASK and the incoming-call extra,
        // so the activity can tell a call tap from a message tap.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_CHAT, peerKey)
            putExtra(EXTRA_INCOMING_CALL, true)
        }
        // CALL_ID is both the request code and the notification id, so only one incoming-call
        // notification exists at a time. Each new call replaces its extras.
        val pi = PendingIntent.getActivity(
            ctx,
            CALL_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing and not auto-cancelled, so it stays until clearCall() removes it.
        val n = Notification.Builder(ctx, CALL_CHANNEL)
            .setContentTitle(senderName)
            .setContentText("빠링 전화")
            .setSmallIcon(R.drawable.ic_stat_bbata)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pi)
            // 풀스크린 슬롯도 본문과 같은 PI 를 쓴다.
            .setFullScreenIntent(pi, true)
            .build()
        // 알림 게시 실패는 무시한다.
        runCatching { nm.notify(CALL_ID, n) }
    }

    /** 통화 알림을 치운다. */
    fun clearCall() { runCatching { nm.cancel(CALL_ID) } }

    fun notifyMessage(peerKey: String, senderName: String, text: String) {
        if (peerKey == openChatKey) return
        // Prefs is read on every message, so setting changes apply to the next notification
        // without a restart.
        val prefs = Prefs(ctx)
        if (!prefs.messageNotifications) return   // 메시지 알림 전체 꺼짐
        if (prefs.isMuted(peerKey)) return        // 이 친구 개별 음소거
        // With preview off, the fixed text goes into both the collapsed and the expanded view, so
        // the message body never appears.
        val shown = if (prefs.notificationPreview) text else "새 메시지"

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_CHAT, peerKey)
        }
        // Request code and notification id are both peerKey.hashCode(). Each peer keeps one
        // notification, and each new message replaces it along with its intent extras.
        val pi = PendingIntent.getActivity(
            ctx,
            peerKey.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setContentTitle(senderName)
            .setContentText(shown)
            .setStyle(Notification.BigTextStyle().bigText(shown))
            .setSmallIcon(R.drawable.ic_stat_bbata)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { nm.notify(peerKey.hashCode(), n) }
    }

    /**
     * Uses the same hashCode id as notifyMessage, so it removes that peer's notification.
     */
    fun clear(peerKey: String) { runCatching { nm.cancel(peerKey.hashCode()) } }

    companion object {
        private const val CHANNEL = "bbata_messages"
        private const val CALL_CHANNEL = "bbata_calls_v2"
        private const val OLD_CALL_CHANNEL = "bbata_calls"   // init 에서 삭제하는 구 통화 채널
        private const val CALL_ID = 0xCA11   // 수신 통화 알림 id
        const val EXTRA_OPEN_CHAT = "open_chat"

        // 알림 탭이 수신 통화에서 왔음을 알리는 extra.
        const val EXTRA_INCOMING_CALL = "incoming_call"
    }
}
