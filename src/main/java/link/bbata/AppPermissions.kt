/*
 * Builds the list of runtime permissions the app asks for, grouped into labelled items whose
 * contents depend on the Android API level, and checks which of them are granted. It also reports
 * whether message notifications can actually appear and whether the app is exempt from battery
 * optimization. For each of these it can open the matching system settings screen, falling back to
 * the app details screen when that screen cannot be started.
 */
package link.bbata

import android.Manifest
import android.content.Context
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

object AppPermissions {

    /**
     * One row in the permission list; it counts as granted only when every permission in it is
     * granted.
     */
    data class Item(val label: String, val why: String, val permissions: List<String>)

    fun items(): List<Item> = buildList {
        add(Item("마이크", "통화와 음성 메시지에 필요합니다. 없으면 전화를 받을 수 없습니다.",
            listOf(Manifest.permission.RECORD_AUDIO)))
        add(Item("카메라", "영상통화와 QR 코드 스캔에 필요합니다.",
            listOf(Manifest.permission.CAMERA)))
        /**
         * From API 31 Bluetooth needs separate scan, advertise and connect runtime permissions;
         * below 31 the location item further down covers scanning instead.
         */
        if (Build.VERSION.SDK_INT >= 31) {
            add(Item("블루투스",
                "비행기모드에서 서로를 찾아 연결하는 길입니다. 없으면 인터넷이 끊겼을 때 아무도 못 만납니다.",
                listOf(Manifest.permission.BLUETOOTH_SCAN,
                       Manifest.permission.BLUETOOTH_ADVERTISE,
                       Manifest.permission.BLUETOOTH_CONNECT)))
        }
        /**
         * NEARBY_WIFI_DEVICES and POST_NOTIFICATIONS are runtime permissions only from API 33, so
         * older devices never list them.
         */
        if (Build.VERSION.SDK_INT >= 33) {
            add(Item("주변 기기(와이파이)", "같은 와이파이나 Wi-Fi Direct 로 빠르게 붙는 데 필요합니다.",
                listOf(Manifest.permission.NEARBY_WIFI_DEVICES)))
            add(Item("알림", "앱이 꺼져 있을 때 메시지와 전화를 알려줍니다.",
                listOf(Manifest.permission.POST_NOTIFICATIONS)))
        }
        // 안드로이드 12 이하에서는 블루투스 스캔에 위치 권한이 필요하다.
        if (Build.VERSION.SDK_INT < 31) {
            add(Item("위치",
                "안드로이드 12 이하에서는 블루투스로 주변 기기를 찾으려면 위치 권한이 필요합니다. " +
                "빠링은 위치를 저장하거나 보내지 않습니다.",
                listOf(Manifest.permission.ACCESS_FINE_LOCATION)))
        }
    }

    fun granted(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    fun granted(ctx: Context, item: Item) = item.permissions.all { granted(ctx, it) }

    /**
     * Flattens the items into individual permission strings, ready to pass to a permission
     * request, and recomputes them on every call. Example: on API 30 with only the microphone
     * granted, this returns [CAMERA, ACCESS_FINE_LOCATION].
     */
    fun missing(ctx: Context): List<String> =
        items().flatMap { it.permissions }.filterNot { granted(ctx, it) }

    /** 요청하지 않는 권한들. */
    val notRequested = listOf("주소록", "통화 기록", "문자", "저장된 사진 전체")

    // ---- 알림 ----

    private const val MESSAGE_CHANNEL = "bbata_messages"

    /**
     * 알림이 실제로 올 수 있는 상태인지.
     * 권한이 허용돼 있어도 앱 자체 알림이 꺼져 있거나 채널이 꺼져 있으면 오지 않는다.
     */
    fun notificationsWork(ctx: Context): Boolean = runCatching {
        // Below API 33 the notification permission is not checked here, so only the app-level
        // switch and the channel setting decide.
        if (Build.VERSION.SDK_INT >= 33 &&
            !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) return false
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.areNotificationsEnabled()) return false
        // If no channel with this id exists yet, nothing blocks it, so the result is true.
        val ch = nm.getNotificationChannel(MESSAGE_CHANNEL) ?: return true
        // Only a channel set to IMPORTANCE_NONE blocks notifications. If anything in the block
        // throws, getOrDefault returns true, so a state that cannot be checked is not reported as
        // broken.
        ch.importance != NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(true)

    fun openNotificationSettings(ctx: Context) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. If starting the
            // screen throws, the app details screen opens instead.
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { openAppSettings(ctx) }
    }

    // ---- 배터리 최적화 ----

    /** 배터리 최적화에서 제외돼 있는지. 확인할 수 없으면 false. */
    fun batteryExempt(ctx: Context): Boolean = runCatching {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // If this call throws, the result is false, the opposite default to notificationsWork, so
        // an exemption that cannot be confirmed still counts as missing.
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)

    fun askBatteryExempt(ctx: Context) {
        runCatching {
            // Asks for this package alone. If starting the request throws, the app details screen
            // opens instead.
            ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { openAppSettings(ctx) }
    }

    fun openAppSettings(ctx: Context) {
        runCatching {
            // This is the last fallback: a failure here is swallowed, since there is nothing
            // further to open.
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
