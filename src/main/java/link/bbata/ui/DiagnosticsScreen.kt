/*
 * A diagnostics screen that turns the node's state streams into Compose state and lays every
 * reading out in one vertically scrolling column of titled sections. Each collected value
 * recomposes the screen when the node emits, while link capabilities, battery exemption and
 * storage use are read directly from the node. Buttons hand work back to the node or to the
 * caller's callbacks and do nothing themselves. Line and onOff format the name-and-value rows
 * shared by the sections.
 */
package link.bbata.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import link.bbata.Dbg
import link.bbata.Node
import link.bbata.transport.PeerState

/** 진단: 대기 서비스, 링크, 주변 기기, 저장공간, 로그를 그대로 보여 준다. */
@Composable
fun DiagnosticsScreen(node: Node, onBack: () -> Unit, onToggleService: () -> Unit) {
    val ctx = LocalContext.current
    // Each collectAsState subscribes only while this screen is in composition, and every emission
    // recomposes the parts that read that value.
    val running by node.running.collectAsState()
    val log by node.log.collectAsState()
    val peers by node.peers.collectAsState()
    val bulk by node.bulkState.collectAsState()
    val profile by node.powerProfile.collectAsState()
    val frozen by node.frozenSeconds.collectAsState()
    val seen by node.seenFrom.collectAsState()
    // Capabilities and battery state are read once per visit; they change only with system settings.
    val caps = remember { node.capabilities() }
    val batteryOk = remember { node.isBatteryExempt() }
    // Storage use is plain local state rather than a collected stream. It is read when the screen
    // opens and again after clearing, so files received while the screen is open do not show until
    // a later visit.
    var used by remember { mutableStateOf(node.storageUsedBytes()) }
    // The debug file is re-read whenever the node logs, so both logs move together.
    val tail = remember(log) { Dbg.tail(40) }
    // The formatter is built once per screen instance and always uses the HH:mm:ss pattern, so a
    // reply timestamp prints as something like 14:05:09.
    val clock = remember { SimpleDateFormat("HH:mm:ss", Locale.KOREA) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }
            Text("진단", style = MaterialTheme.typography.headlineSmall)
        }

        Section("대기 서비스") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(if (running) "켜짐" else "꺼짐", Modifier.weight(1f))
                Button(onClick = onToggleService) { Text(if (running) "대기 끄기" else "대기 켜기") }
            }
            Line("전원 프로필", profile.label)
            // Only a positive count is shown as seconds: 12 prints "12초", and zero or less prints
            // "없음".
            Line("마지막 멈춤", if (frozen > 0) "${frozen}초" else "없음")
            Line("배터리 최적화 예외", if (batteryOk) "켜짐" else "꺼짐")
        }

        Section("이 기기의 링크") {
            Line("블루투스", onOff(caps.bleAvailable))
            Line("BLE 확장 광고", onOff(caps.bleExtendedAdv))
            Line("BLE Coded PHY", onOff(caps.bleCodedPhy))
            Line("BLE 필터 오프로드", onOff(caps.bleOffloadedFilter))
            // This row has three outcomes: without the hardware feature it reads "미지원", otherwise
            // it shows whether Aware is usable right now.
            Line("Wi-Fi Aware", if (!caps.wifiAwareFeature) "미지원" else onOff(caps.wifiAwareAvailableNow))
            Line("Wi-Fi Direct", onOff(caps.wifiDirect))
            Line("와이파이 연결", onOff(caps.onWifi))
            Line("로컬 핫스팟", onOff(caps.localOnlyHotspot))
            Line("먼저 쓸 링크", caps.bestBulkLink().label)
            Line("광고하는 링크", caps.advertised().joinToString(", "))
        }

        Section("상대가 보는 이 기기") {
            // The delegated state is copied into a local value so the null check below can
            // smart-cast it.
            val s = seen
            Text(
                if (s == null) "아직 답을 받지 못했습니다"
                else "${s.via}" + (if (s.ip.isNotBlank()) " ${s.ip}:${s.port}" else "") + " · ${clock.format(Date(s.ts))}",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { node.refreshSeenFrom() }) { Text("다시 묻기") }
        }

        // The header count is taken from the same list as the rows, so both change together on
        // each emission.
        Section("주변 기기 ${peers.size}") {
            if (peers.isEmpty()) Text("보이는 기기가 없습니다", color = MaterialTheme.colorScheme.onSurfaceVariant)
            peers.forEach { p ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(p.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${p.address} · ${p.state} · ${p.rssi} dBm" + (if (p.peerActive) " · 사용 중" else "") +
                            " · 링크 ${p.links.joinToString(",").ifEmpty { "-" }} → ${node.linkWith(p).label}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // A bulk link needs a finished handshake, which is what READY means.
                    val key = p.idKeyHex
                    if (p.state == PeerState.READY && key != null) {
                        TextButton(onClick = { node.requestBulkLink(key) }) { Text("대용량 링크 요청") }
                    }
                }
            }
        }

        Section("대용량 링크") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null bulk state means no bulk link, and the close button exists only while the
                // state is non-null.
                Text(bulk ?: "쉬는 중", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                if (bulk != null) TextButton(onClick = { node.closeBulkLink() }) { Text("닫기") }
            }
        }

        Section("받은 파일") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("사용 중 ${Formatter.formatShortFileSize(ctx, used)}", Modifier.weight(1f))
                // Clearing comes before re-reading, so the label shows the size after the files
                // are removed.
                OutlinedButton(onClick = { node.clearReceivedFiles(); used = node.storageUsedBytes() }) {
                    Text("받은 파일 지우기")
                }
            }
            Text(
                "채팅 기록은 남고, 받은 파일만 지웁니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Section("최근 기록") {
            if (log.isEmpty()) Text("기록이 없습니다", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Newest first, since the latest event is usually what is being diagnosed.
            log.asReversed().forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }

        Section("디버그 파일 끝") {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                tail.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall) }
            }
        }
        // The trailing spacer keeps the last debug line clear of the bottom edge when scrolled to
        // the end.
        Spacer(Modifier.height(24.dp))
    }
}

/** 이름과 값 한 줄. */
@Composable
private fun Line(label: String, value: String) {
    // Label and value each get weight 1f, so every row splits the width evenly however long either
    // text is.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A long value wraps in its half of the row, beside a label that keeps the other half.
        Text(value, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * These are the same on and off words the service status row uses, so all toggles read alike.
 */
private fun onOff(b: Boolean) = if (b) "켜짐" else "꺼짐"
