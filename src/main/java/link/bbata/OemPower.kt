/*
 * Chooses by the device manufacturer string, lowercased, three things: a brand label, a hint about
 * background-run settings, and an ordered list of settings-screen intents. needsWhitelist is true
 * only when that list is non-empty, so a manufacturer with no entry gets no prompt. open walks the
 * same list from the front, stops at the first activity that starts, and otherwise falls back to
 * the app details screen. The intents are rebuilt on every call, so no state is kept between
 * calls.
 */
package link.bbata

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 제조사별 백그라운드 실행 제한 대응 — 안내 문구와 해당 설정 화면 이동.
 */
object OemPower {

    /** 이 기기 제조사용 백그라운드 실행 관리 화면 인텐트가 있는가. */
    fun needsWhitelist(): Boolean = intents().isNotEmpty()

    /** 사용자에게 보일 제조사 명 */
    fun brandLabel(): String = when (Build.MANUFACTURER.lowercase()) {
        "huawei", "honor" -> "HONOR/화웨이"
        "xiaomi", "redmi", "poco" -> "샤오미"
        "oppo", "realme" -> "OPPO"
        "vivo" -> "vivo"
        "oneplus" -> "OnePlus"
        "samsung" -> "삼성"
        else -> Build.MANUFACTURER
    }

    /** 사용자에게 보일, 이 제조사에서 해야 할 일 */
    fun hint(): String = when (Build.MANUFACTURER.lowercase()) {
        "huawei", "honor" -> "앱 실행 관리에서 빠링을 '수동 관리' 로 바꾸고 자동 실행 · 다른 앱과 함께 실행 · 백그라운드 실행을 모두 켜주세요."
        "xiaomi", "redmi", "poco" -> "자동 시작을 켜고, 배터리 절약을 '제한 없음' 으로 바꿔주세요."
        "oppo", "realme" -> "자동 시작 허용을 켜고, 배터리 최적화에서 빠링을 제외해주세요."
        "vivo" -> "백그라운드 고전력 소모 허용과 자동 시작을 켜주세요."
        "oneplus" -> "자동 시작 허용을 켜고, 배터리 최적화에서 빠링을 제외해주세요."
        "samsung" -> "배터리에서 '제한 없음' 으로 바꿔주세요."
        else -> "배터리 설정에서 빠링의 백그라운드 실행을 허용해주세요."
    }

    // 제조사별 "백그라운드 실행 관리" 화면 인텐트 (앞에서부터 열어 본다)
    private fun intents(): List<Intent> = when (Build.MANUFACTURER.lowercase()) {
        "huawei", "honor" -> listOf(
            comp("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            comp("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            comp("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER")
        )
        "xiaomi", "redmi", "poco" -> listOf(
            comp("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            comp("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        )
        "oppo", "realme" -> listOf(
            comp("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            comp("com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity")
        )
        "vivo" -> listOf(
            comp("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            comp("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        )
        "oneplus" -> listOf(
            comp("com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
        )
        else -> emptyList()
    }

    /**
     * The intent names an exact package and class, so on a device without that activity
     * startActivity throws instead of resolving elsewhere, and open moves on to the next entry.
     */
    private fun comp(pkg: String, cls: String) = Intent().setComponent(ComponentName(pkg, cls))

    /** 실제 열리는 첫 화면으로 이동 (모두 실패하면 앱 정보 화면으로 폴백) */
    fun open(ctx: Context) {
        // Entries are tried in list order: with four entries where the first two throw, the third
        // opens and the fourth is never tried.
        for (i in intents()) {
            val ok = runCatching {
                // NEW_TASK is added because ctx need not be an Activity, and starting an activity
                // from a non-activity context without this flag throws.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // ok is true only if startActivity returns; any exception becomes false through
                // getOrDefault.
                ctx.startActivity(i); true
            }.getOrDefault(false)
            if (ok) return
        }
        // 폴백: 그래도 최소한 앱 정보 화면을 열어준다
        runCatching {
            // The fallback is also wrapped in runCatching, so open never throws; if this fails
            // too, nothing opens.
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
