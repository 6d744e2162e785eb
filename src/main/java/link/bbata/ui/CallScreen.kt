/*
 * Draws a full-screen call overlay whose layout follows the node's call state flow: nothing while
 * Idle, then a ringing, dialling, in-call or unreachable screen. The peer key taken from the state
 * is matched against the friends flow to find the name to show. Taps are passed back to Node
 * methods: answerCall, rejectCall, endCall, setMuted, setSpeaker and setCamera. Mute, speaker,
 * elapsed seconds and the reject-reason dialog are kept in remembered local state, while camera
 * and video format come from node flows. Microphone and camera permissions are checked before
 * answering or turning the camera on, and are requested through launchers when missing.
 */
package link.bbata.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import link.bbata.Dbg
import link.bbata.Friend
import link.bbata.Node
import link.bbata.Prefs

/** 반투명 검정 스크림 색. */
val ScrimColor = Color(0x66000000)

/**
 * 전체화면 통화 오버레이.
 */
@Composable
fun CallOverlay(node: Node) {
    // Each new value from the call flow recomposes the overlay, so every branch below reads the
    // current call state.
    val state by node.call.collectAsState()
    val friends by node.friends.collectAsState()

    // 상태가 바뀔 때마다 로그에 한 줄 남긴다.
    LaunchedEffect(state) { Dbg.i("BBata/Call", "화면 상태=$state") }

    // Returning here drops the remembered muted, speaker, seconds and showReasons values and both
    // permission launchers from composition, so each new call starts unmuted, with the speaker as
    // Prefs.speakerDefault says and the clock at 0.
    if (state is Node.CallState.Idle) return

    // Idle has already returned above, so a null key can only come from a state not listed here. A
    // null key matches no friend, and the name then falls back to the unknown label.
    val peerKey = when (val s = state) {
        is Node.CallState.Incoming -> s.peer
        is Node.CallState.Outgoing -> s.peer
        is Node.CallState.Active -> s.peer
        is Node.CallState.Unreachable -> s.peer
        else -> null
    }
    // The lookup compares the state's peer key with each friend's idKeyHex. A peer that is not in
    // the friends list is shown by the fallback name.
    val friend = friends.firstOrNull { it.idKeyHex == peerKey }
    val name = friend?.name ?: "알 수 없음"

    // Prefs is built on every recomposition. Its speakerDefault is read only inside the remember
    // initializer, so changing it during a call does not move the speaker chip. Its colorRing
    // value is read on every recomposition.
    val prefs = Prefs(LocalContext.current)
    var muted by remember { mutableStateOf(false) }
    // This seeds only the chip's displayed state. node.setSpeaker is called only when the chip is
    // tapped.
    var speaker by remember { mutableStateOf(prefs.speakerDefault) }
    var seconds by remember { mutableStateOf(0L) }
    var showReasons by remember { mutableStateOf(false) }
    // The value is non-null only in the Active state. It gates the clock, the codec line, the
    // video area and the mute, speaker and camera chips.
    val active = state as? Node.CallState.Active
    // videoFormat이 비어 있으면 영상 영역과 카메라 칩을 그리지 않는다.
    val videoFormat by node.videoFormat.collectAsState()
    val cameraOn by node.cameraOn.collectAsState()

    // A denied request does nothing, so the camera stays off until the chip is tapped again.
    val camPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) node.setCamera(true)
    }
    // The click handlers below use this context for the permission checks. If the microphone
    // request is denied, the call is declined through declineForNoMic instead of being answered.
    val ctx = LocalContext.current
    // 받기 전에 RECORD_AUDIO 권한을 요청한다. 거절하면 마이크 없음으로 통화를 거절한다.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) node.answerCall() else node.declineForNoMic()
    }

    // 내 카메라 송출은 Active 통화에서 카메라가 켜져 있을 때만 활성화된다.
    CameraSender(node, enabled = active != null && cameraOn)

    // 통화 시계는 Active가 된 시점(since)부터 0.5초마다 갱신한다.
    LaunchedEffect(active?.since) {
        // The effect restarts whenever since changes. When the call is no longer Active, the new
        // run returns at once and the old loop is cancelled, leaving seconds at its last value.
        val since = active?.since ?: return@LaunchedEffect
        while (true) {
            // For example, if since was 65,400 ms ago, this gives 65 seconds, and mmss shows
            // "1:05". Polling every 500 ms keeps the shown second within half a second of the true
            // time.
            seconds = (System.currentTimeMillis() - since) / 1000
            delay(500)
        }
    }

    Box(
        // The ringing screen is coloured unless Prefs.colorRing is off.
        modifier = Modifier.fillMaxSize().background(
            if (state is Node.CallState.Incoming && prefs.colorRing) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(80.dp))
            // 아바타
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first character of the name is shown in the avatar. An empty name would
                // leave the circle blank.
                Text(text = name.take(1), fontSize = 40.sp)
            }
            Spacer(Modifier.height(18.dp))
            Text(text = name, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            // The Active state shows the running clock, and the other states show a fixed phrase.
            Text(
                text = when (state) {
                    is Node.CallState.Incoming -> "전화가 왔습니다"
                    is Node.CallState.Outgoing -> "전화를 거는 중..."
                    is Node.CallState.Active -> mmss(seconds)
                    is Node.CallState.Unreachable -> "신호가 잡히지 않습니다"
                    else -> ""
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            // These two explanatory lines appear only in the Unreachable state, between the status
            // text and the Close button.
            if (state is Node.CallState.Unreachable) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "기기가 꺼져 있거나, 비행기모드에서 블루투스와 와이파이를 모두 껐을 수 있습니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "서버가 없어서 이유까지는 알 수 없습니다. 대신 음성 메시지를 보내두면 다시 만날 때 자동으로 전달됩니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // 직접 통화임과 사용 중인 코덱을 알린다.
            if (active != null) {
                Spacer(Modifier.height(4.dp))
                // Only the part after the last '/' is shown, so a value such as "a/b" shows "b". A
                // value with no '/' is shown whole.
                Text(
                    "서버를 거치지 않는 직접 통화입니다 · ${node.callCodec.substringAfterLast('/')}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The weighted column pushes the control rows to the bottom of the screen. The video in
            // it takes only the room the controls leave, so 끊기 stays on screen on a small phone.
            Column(Modifier.weight(1f)) {
                // Video appears only when both the call is Active and a video format is set. The
                // fill = false weight lets the video shrink below its preferred size rather than
                // push the buttons off screen.
                if (active != null && videoFormat.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    RemoteVideo(node, Modifier.weight(1f, fill = false))
                }
            }

            if (active != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // The local flag is flipped first, and the node is then told the new value, so
                    // the label and the node stay in step.
                    ToggleChip(if (muted) "음소거 해제" else "음소거", muted) {
                        muted = !muted; node.setMuted(muted)
                    }
                    ToggleChip(if (speaker) "스피커 끄기" else "스피커", speaker) {
                        speaker = !speaker; node.setSpeaker(speaker)
                    }
                    // videoFormat이 있을 때만 카메라 칩을 보인다.
                    if (videoFormat.isNotEmpty()) {
                        // If the camera is on, a tap turns it off. If it is off and the permission
                        // is already granted, a tap turns it on directly. Otherwise the permission
                        // is requested, and camPermLauncher turns the camera on only when the
                        // request is granted.
                        ToggleChip(if (cameraOn) "카메라 끄기" else "카메라", cameraOn) {
                            if (cameraOn) {
                                node.setCamera(false)
                            } else if (ctx.camGranted()) {
                                node.setCamera(true)
                            } else {
                                camPermLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(22.dp))
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The bottom row changes with the state. Incoming gets Reject and Answer,
                // Unreachable gets a single Close, and every other state, such as Outgoing or
                // Active, gets Hang up.
                when (state) {
                    is Node.CallState.Incoming -> {
                        // 거절 = 누르면 거절 이유 목록이 펼쳐진다.
                        Button(
                            onClick = { showReasons = true },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text("거절") }
                        Spacer(Modifier.width(18.dp))
                        // Answering never starts without RECORD_AUDIO. When the permission is
                        // missing, the launcher's result decides between answering and declining.
                        Button(onClick = {
                            // 마이크 권한이 없으면 먼저 요청한다.
                            if (ctx.micGranted()) node.answerCall() else micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }) { Text("받기") }
                    }
                    is Node.CallState.Unreachable -> {
                        // 연결할 수 없는 상태 — 닫기 버튼만 남긴다.
                        Button(onClick = { node.endCall() }) { Text("닫기") }
                    }
                    else -> {
                        // Both Outgoing and Active use endCall, so cancelling a call that is still
                        // dialling and hanging up an active one are the same action here.
                        Button(
                            onClick = { node.endCall() },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text("끊기") }
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }

        // 거절 이유 목록
        if (showReasons) {
            // Dismissing the dialog by tapping outside it or by Cancel only hides it, and the call
            // keeps ringing. Only the confirm button and the reason buttons reject the call.
            AlertDialog(
                onDismissRequest = { showReasons = false },
                // 기본 버튼은 이유 없이 거절한다.
                confirmButton = {
                    TextButton(onClick = {
                        showReasons = false
                        node.rejectCall(null)
                    }) { Text("이유 없이 거절") }
                },
                dismissButton = {
                    TextButton(onClick = { showReasons = false }) { Text("취소") }
                },
                title = { Text("거절 이유") },
                text = {
                    Column(horizontalAlignment = Alignment.Start) {
                        // Each reason becomes a full-width button that closes the dialog and
                        // passes that reason string to rejectCall. The confirm button above passes
                        // null instead.
                        node.rejectReasons.forEach { reason ->
                            TextButton(
                                onClick = { showReasons = false; node.rejectCall(reason) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(reason) }
                        }
                    }
                },
            )
        }
    }
}

/**
 * The on state is drawn as a filled button and the off state as an outlined one. Both share the
 * same click handler, so the caller alone decides what a tap toggles.
 */
@Composable
private fun ToggleChip(label: String, on: Boolean, onClick: () -> Unit) {
    if (on) Button(onClick = onClick) { Text(label) }
    else OutlinedButton(onClick = onClick) { Text(label) }
}

/** 카메라 권한이 이미 허용돼 있는지. */
private fun Context.camGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** 마이크(RECORD_AUDIO) 권한이 이미 허용돼 있는지 — 통화를 받기 전에 허용 여부를 먼저 가른다. */
private fun Context.micGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Minutes are not wrapped into hours, so 3725 seconds shows as "62:05". Seconds are always padded
 * to two digits.
 */
private fun mmss(s: Long) = "%d:%02d".format(s / 60, s % 60)
