package link.bbata.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * NORMAL scans 3s every 303s, about 1% duty. EMERGENCY scans 8s of every 10s, 80% duty.
 */
enum class PowerProfile(val scanOnMs: Long, val scanOffMs: Long,
                        val advIntervalMs: Int, val maxLinks: Int, val label: String) {
    /** 평시 — 5분 주기 스캔. */
    NORMAL(3_000L, 300_000L, 1000, 4, "일반"),
    /** 인터넷 미접속 감지 시 비상 모드 — 더 자주 스캔, 500ms 광고 간격. */
    EMERGENCY(8_000L, 2_000L, 500, 8, "비상 모드");

    val isEmergency get() = this == EMERGENCY

    companion object {
        /** 데이터 인터넷 접속 여부로 프로파일 판정. */
        fun detect(ctx: Context): PowerProfile = if (hasInternet(ctx)) NORMAL else EMERGENCY

        fun hasInternet(ctx: Context): Boolean = runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Non-local return exits hasInternet with false when there is no active network.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // VALIDATED is also required, so Wi-Fi without working internet still counts as
            // offline.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(false)
    }
}
