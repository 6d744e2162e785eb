package link.bbata.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 부팅 후 자동 대기 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // Also restarts standby after an app update and on devices that send the quick-boot
            // action.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // 포그라운드 서비스 시작이 막힐 수 있어 실패는 로그만 남긴다
                runCatching { BBataService.start(ctx) }
                    .onFailure { Log.w("BBata", "부팅 후 대기 서비스 시작 실패: ${it.message}") }
            }
        }
    }
}
