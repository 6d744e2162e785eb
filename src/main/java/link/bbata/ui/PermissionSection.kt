/*
 * Shows each permission returned by AppPermissions.items(), plus the battery optimization
 * exemption, with its on/off state, and offers one button that steps the user through turning on
 * whatever is off. A counter is bumped on every resume and after each permission request result.
 * It keys every remembered status read, so the status is read again only at those points. The
 * button and the request callback use the same order: missing runtime permissions first, then the
 * battery exemption, then notification settings.
 */
package link.bbata.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import link.bbata.AppPermissions

@Composable
fun PermissionSection() {
    val ctx = LocalContext.current
    // Counter used only as a recompute key; raising it makes every remember(tick.value) block
    // below run again.
    val tick = remember { mutableStateOf(0) }

    // 화면으로 돌아올 때마다 권한 상태를 다시 읽는다.
    LifecycleResumeEffect(Unit) { tick.value++; onPauseOrDispose {} }

    val items = remember(tick.value) { AppPermissions.items() }
    // Kept index-aligned with items. For the item labelled 알림, the status is whether notifications
    // actually work, not just whether the permission is granted, so a granted permission with
    // blocked notifications shows as off.
    val granted = remember(tick.value) { items.map { if (it.label == "알림") AppPermissions.notificationsWork(ctx) else AppPermissions.granted(ctx, it) } }
    val missing = remember(tick.value) { AppPermissions.missing(ctx) }
    val batteryOk = remember(tick.value) { AppPermissions.batteryExempt(ctx) }
    val notify = remember(tick.value) { AppPermissions.notificationsWork(ctx) }
    // The result map is ignored. The counter is raised so the screen reads the real state again,
    // and the callback then opens the next step that is still needed.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tick.value++
        // 런타임 권한 다음 단계로 배터리 예외, 그다음 알림 설정을 이어서 연다.
        if (!AppPermissions.batteryExempt(ctx)) AppPermissions.askBatteryExempt(ctx)
        else if (!AppPermissions.notificationsWork(ctx)) AppPermissions.openNotificationSettings(ctx)
    }

    // All three must hold. For example, with nothing missing and the battery exemption granted,
    // notifications that are blocked still keep allOk false and the button visible.
    val allOk = missing.isEmpty() && batteryOk && notify

    Section("권한") {
        Text(
            if (allOk) "필요한 권한이 모두 켜져 있습니다." else "꺼진 권한이 있으면 그 기능만 조용히 안 됩니다. 아래에서 한 번에 켤 수 있습니다.",
            color = if (allOk) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))

        // The 알림 row swaps in a different explanation when its permission is granted but
        // notifications are still blocked.
        items.forEachIndexed { i, p ->
            PermRow(
                p.label, granted[i],
                onTap = {
                    if (p.label == "알림") AppPermissions.openNotificationSettings(ctx)
                    else AppPermissions.openAppSettings(ctx)
                },
                why = if (p.label == "알림" && !granted[i] && AppPermissions.granted(ctx, p))
                    "권한은 켜져 있는데 알림이 막혀 있습니다. 아래 알림 설정 열기에서 켜주세요."
                else p.why,
            )
        }
        // Always shown after the permission rows; tapping it while off requests the exemption
        // directly.
        PermRow(
            "배터리 최적화 예외", batteryOk,
            onTap = { AppPermissions.askBatteryExempt(ctx) },
            why = "꺼져 있으면 화면이 꺼진 뒤 시스템이 대기를 멈춰 메시지와 전화를 놓칩니다. 눌러서 켤 수 있습니다.",
        )

        if (!allOk) {
            Spacer(Modifier.height(12.dp))
            // Goes one step per tap. If nothing is missing but the exemption is off, the tap
            // requests it. If only notifications fail, the tap opens notification settings.
            Button(onClick = {
                when {
                    missing.isNotEmpty() -> launcher.launch(missing.toTypedArray())
                    !batteryOk -> AppPermissions.askBatteryExempt(ctx)
                    else -> AppPermissions.openNotificationSettings(ctx)
                }
            }) { Text("필요한 권한 켜기") }
        }

        Spacer(Modifier.height(14.dp))
        // Lists AppPermissions.notRequested joined with middle dots.
        Text(
            "빠링이 요청하지 않는 것: " + AppPermissions.notRequested.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "서버가 없는 메신저의 값어치는 내 것이 기기 밖으로 안 나간다는 데 있습니다. 쓰지 않을 권한은 받지 않습니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A row is tappable and shows its explanation only while off; a granted row is plain text with no
 * click handler.
 */
@Composable
private fun PermRow(label: String, ok: Boolean, onTap: () -> Unit, why: String) {
    Column(
        Modifier.fillMaxWidth().then(if (!ok) Modifier.clickable(onClick = onTap) else Modifier)
            .padding(vertical = 5.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(
                if (ok) "켜짐" else "꺼짐",
                color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (!ok) {
            Text(why, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
