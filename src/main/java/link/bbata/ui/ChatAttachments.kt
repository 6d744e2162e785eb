package link.bbata.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import link.bbata.AppPermissions
import link.bbata.Node
import link.bbata.coViewShouldEnd
import link.bbata.data.StoredMessage
import link.bbata.media.VoicePlayer
import link.bbata.media.VoiceRecorder

/** FileProvider authority from the manifest (paths in res/xml/file_paths.xml). */
private const val FILES_AUTHORITY = "link.bbata.files"

/** A file opened from a card, drawn by [CoViewOverlay]. */
private data class OpenFile(val path: String, val name: String, val kind: String)

// File-level because the card that opens a file sits inside the chat list, while the viewer must
// cover the whole screen from the overlay MainActivity draws.
private val opened = mutableStateOf<OpenFile?>(null)

// Mirrors VoicePlayer.playingPath, which Compose can't observe, so every voice card follows it.
private val playingVoice = mutableStateOf<String?>(null)

// node.sendVoice names a voice note "음성 N초", and that name is all the receiver gets.
private val VOICE_NAME = Regex("음성 \\d+초")

/** The co-view kind of a file name ("image", "video", "pdf"), or null for a plain file. */
private fun viewKind(name: String): String? = when {
    isImageName(name) -> "image"
    isVideoName(name) -> "video"
    name.lowercase().endsWith(".pdf") -> "pdf"
    else -> null
}

/** Body of a `kind == "file"` message inside the chat bubble: image, video, voice, or a file card. */
@Composable
fun FileBody(node: Node, m: StoredMessage) {
    val name = m.fileName ?: m.text
    // A received file exists locally only once filePath is set; our own original is at sourcePath.
    val local = m.filePath ?: m.sourcePath?.takeIf { m.mine }
    val kind = viewKind(name)
    val onCol = if (m.mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    val open: () -> Unit = { if (local != null && kind != null) opened.value = OpenFile(local, name, kind) }

    if (VOICE_NAME.matches(name)) {
        VoiceCard(m, name, local, onCol)
        return
    }
    Column {
        when (kind) {
            "image" -> ImageBody(m, onOpen = open)
            "video" -> VideoBody(m, onOpen = open)
            else -> FileCard(m, name, onCol)
        }
        if (local != null) Row(verticalAlignment = Alignment.CenterVertically) {
            val ctx = LocalContext.current
            // A PDF opens in the page viewer; other plain files go to whatever app handles them.
            if (kind == "pdf") TextButton(onClick = open) { Text("열기", color = onCol) }
            else if (kind == null) TextButton(onClick = { openExternally(ctx, local, name, share = false) }) { Text("열기", color = onCol) }
            TextButton(onClick = { openExternally(ctx, local, name, share = true) }) { Text("공유", color = onCol) }
            if (kind != null) TextButton(onClick = { node.startCoView(m.peer, m.id, local, name, kind) }) {
                Text("같이 보기", color = onCol)
            }
        }
    }
}

/** Name, size, and the transfer's progress or error. */
@Composable
private fun FileCard(m: StoredMessage, name: String, onCol: Color) {
    Column(Modifier.width(240.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (name.lowercase().endsWith(".pdf")) "📄" else "📎", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(name, color = onCol, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                Text(humanBytesShort(m.fileSize), color = onCol.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            }
        }
        TransferState(m, onCol)
    }
}

/** An error outranks progress, as in [ImageBody]; a finished transfer shows nothing. */
@Composable
private fun TransferState(m: StoredMessage, onCol: Color) {
    when {
        m.error != null -> Text("실패: ${m.error}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        m.progress < 1f -> {
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(progress = { m.progress }, modifier = Modifier.fillMaxWidth())
            Text(
                "${humanBytesShort((m.fileSize * m.progress).toLong())} / ${humanBytesShort(m.fileSize)}",
                color = onCol.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** "음성 N초" with a play/stop button; only one note plays at a time. */
@Composable
private fun VoiceCard(m: StoredMessage, name: String, local: String?, onCol: Color) {
    val playing = local != null && playingVoice.value == local
    Column(Modifier.width(200.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = {
                    val p = local ?: return@IconButton
                    VoicePlayer.toggle(p) { playingVoice.value = VoicePlayer.playingPath }
                    playingVoice.value = VoicePlayer.playingPath
                },
                enabled = local != null,
                modifier = Modifier.semantics { contentDescription = if (playing) "정지" else "재생" },
            ) {
                if (playing) Text("■", color = onCol) else Icon(Icons.Default.PlayArrow, contentDescription = null, tint = onCol)
            }
            Text(name, color = onCol, style = MaterialTheme.typography.bodyMedium)
            if (playing) {
                Spacer(Modifier.width(8.dp))
                Text("재생 중", color = onCol.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            }
        }
        TransferState(m, onCol)
    }
}

/** Opens or shares the file through the FileProvider, so the other app gets a read grant only. */
private fun openExternally(ctx: Context, path: String, name: String, share: Boolean) {
    val uri = runCatching { FileProvider.getUriForFile(ctx, FILES_AUTHORITY, File(path)) }.getOrNull()
    if (uri == null) {
        Toast.makeText(ctx, "파일을 열 수 없습니다", Toast.LENGTH_SHORT).show()
        return
    }
    val intent = if (share) Intent(Intent.ACTION_SEND).setType(mimeOf(name)).putExtra(Intent.EXTRA_STREAM, uri)
    else Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(name))
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser always resolves, so a file type no app opens doesn't throw.
    ctx.startActivity(Intent.createChooser(intent, if (share) "공유" else "열기"))
}

private fun mimeOf(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

/** Attach-file and voice-note buttons for the chat composer row. */
@Composable
fun AttachBar(node: Node, peerKey: String) {
    val ctx = LocalContext.current
    // The system picker hands over just the chosen document, so no storage permission is asked
    // (AppPermissions.notRequested).
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) sendPicked(ctx, node, peerKey, uri)
    }
    val recorder = remember { VoiceRecorder(ctx) }
    // 0 = not recording.
    var since by remember { mutableLongStateOf(0L) }
    var seconds by remember { mutableIntStateOf(0) }
    val startRecording: () -> Unit = {
        if (recorder.start()) since = System.currentTimeMillis()
        else Toast.makeText(ctx, "녹음을 시작할 수 없습니다", Toast.LENGTH_SHORT).show()
    }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    // Leaving the chat mid-recording drops the unfinished note.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    LaunchedEffect(since) {
        while (since > 0) {
            seconds = ((System.currentTimeMillis() - since) / 1000).toInt()
            delay(250)
        }
    }

    if (since > 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("● 녹음 중 ${seconds}초", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { recorder.cancel(); since = 0 }) { Text("취소") }
            TextButton(onClick = {
                since = 0
                // stop() returns null for a clip under VoiceRecorder.MIN_MS, which is dropped.
                val clip = recorder.stop()
                if (clip != null) node.sendVoice(peerKey, clip.first, clip.second)
                else Toast.makeText(ctx, "너무 짧아서 보내지 않았습니다", Toast.LENGTH_SHORT).show()
            }) { Text("전송") }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pick.launch(arrayOf("*/*")) }) { Icon(Icons.Default.Add, contentDescription = "파일 첨부") }
            IconButton(
                onClick = {
                    if (AppPermissions.granted(ctx, Manifest.permission.RECORD_AUDIO)) startRecording()
                    else mic.launch(Manifest.permission.RECORD_AUDIO)
                },
                modifier = Modifier.semantics { contentDescription = "음성 메시지 녹음" },
            ) { Text("🎙") }
        }
    }
}

/** Sends a picked document under its own name and type. */
private fun sendPicked(ctx: Context, node: Node, peerKey: String, uri: Uri) {
    // A content Uri names itself through OpenableColumns; a file Uri has only its path.
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "파일"
    node.sendFile(peerKey, uri, name, ctx.contentResolver.getType(uri) ?: mimeOf(name))
}

/**
 * Draws the co-view (ours or the other side's) over whichever screen is open, or else a file opened
 * from a card; nothing when neither is there.
 */
@Composable
fun CoViewOverlay(node: Node) {
    val cv by node.coView.collectAsState()
    val friends by node.friends.collectAsState()
    // Ends by itself once the other side is out of reach.
    LaunchedEffect(cv?.peer, friends) {
        val peer = cv?.peer ?: return@LaunchedEffect
        if (coViewShouldEnd(peer, friends)) node.endCoView()
    }
    val c = cv
    val local = opened.value
    if (c != null) {
        BackHandler { node.endCoView() }
        val who = friends.firstOrNull { it.idKeyHex == c.peer }?.name ?: "상대"
        FileViewer(
            c.path, c.name, c.kind, onBack = { node.endCoView() },
            transform = ViewTransform(c.scale, c.offsetX, c.offsetY, c.page),
            controlled = !c.presenting, posMs = c.posMs, playing = c.playing,
            onSync = { t, pos, play -> node.pushCoView(t.scale, t.offsetX, t.offsetY, t.page, pos, play) },
            label = if (c.presenting) "같이 보기 · ${who}님에게 보여주는 중" else "같이 보기 · $who",
        )
    } else if (local != null) {
        BackHandler { opened.value = null }
        FileViewer(local.path, local.name, local.kind, onBack = { opened.value = null })
    }
}

/** The viewer for [kind]; [onSync] reports the presenter's transform, page and playback. */
@Composable
private fun FileViewer(
    path: String, name: String, kind: String, onBack: () -> Unit,
    transform: ViewTransform = ViewTransform(), controlled: Boolean = false,
    posMs: Long = 0, playing: Boolean = false,
    onSync: ((ViewTransform, Long, Boolean) -> Unit)? = null, label: String? = null,
) {
    // The empty pointerInput makes the overlay take touches, so the screen below can't be tapped
    // through a controlled viewer that has no gestures of its own.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {}) {
        when (kind) {
            "pdf" -> PdfViewerScreen(path, onBack, transform, controlled, onSync?.let { s -> { t: ViewTransform -> s(t, 0L, false) } }, label)
            "video" -> VideoPlayerScreen(path, name, onBack, controlled, posMs, playing, onSync?.let { s -> { p: Long, pl: Boolean -> s(ViewTransform(), p, pl) } }, label)
            else -> ImageViewerScreen(path, onBack, transform, controlled, onSync?.let { s -> { t: ViewTransform -> s(t, 0L, false) } }, label)
        }
    }
}

/** PDF pages through [PdfPages] with page buttons and pinch zoom; controlled like [ImageViewerScreen]. */
@Composable
private fun PdfViewerScreen(
    path: String, onBack: () -> Unit, transform: ViewTransform, controlled: Boolean,
    onTransform: ((ViewTransform) -> Unit)?, label: String?,
) {
    // null while counting; 0 when the file can't be read as a PDF.
    val count by produceState<Int?>(null, path) { value = withContext(Dispatchers.IO) { PdfPages.count(path) } }
    var localPage by remember(path) { mutableIntStateOf(0) }
    // Zoom resets with the page, as ImageViewerScreen resets it with the path.
    var localScale by remember(path, localPage) { mutableFloatStateOf(1f) }
    var localOx by remember(path, localPage) { mutableFloatStateOf(0f) }
    var localOy by remember(path, localPage) { mutableFloatStateOf(0f) }
    val page = if (controlled) transform.page else localPage
    val scale = if (controlled) transform.scale else localScale
    val ox = if (controlled) transform.offsetX else localOx
    val oy = if (controlled) transform.offsetY else localOy
    val bmp by produceState<Bitmap?>(null, path, page) {
        value = withContext(Dispatchers.IO) { PdfPages.render(path, page) }
    }
    val report = { onTransform?.invoke(ViewTransform(localScale, localOx, localOy, localPage)) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val b = bmp
        if (b != null) {
            val gesture = if (controlled) Modifier else Modifier.pointerInput(path, localPage) {
                detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    localScale = (localScale * zoom).coerceIn(1f, 6f)
                    if (localScale > 1f) { localOx += pan.x; localOy += pan.y } else { localOx = 0f; localOy = 0f }
                    report()
                }
            }
            Image(
                b.asImageBitmap(), contentDescription = "${page + 1}쪽",
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = ox, translationY = oy)
                    .then(gesture),
                contentScale = ContentScale.Fit,
            )
        } else if (count == 0) {
            Text("문서를 열 수 없습니다", Modifier.align(Alignment.Center), color = Color.White)
        }
        ViewerTopBar(onBack, label)
        val n = count ?: 0
        if (n > 0) Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { localPage--; report() }, enabled = !controlled && page > 0) { Text("이전", color = Color.White) }
            Text("${page + 1} / $n", color = Color.White, style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { localPage++; report() }, enabled = !controlled && page < n - 1) { Text("다음", color = Color.White) }
        }
    }
}

/** A plain player of the file; when controlled it follows the presenter's position and play state. */
@Composable
private fun VideoPlayerScreen(
    path: String, name: String, onBack: () -> Unit, controlled: Boolean, posMs: Long, playing: Boolean,
    onPlayback: ((Long, Boolean) -> Unit)?, label: String?,
) {
    var view by remember { mutableStateOf<VideoView?>(null) }
    var isPlaying by remember(path) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoPath(path)
                    setOnCompletionListener { isPlaying = false; onPlayback?.invoke(currentPosition.toLong(), false) }
                    view = this
                }
            },
            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
        )
        ViewerTopBar(onBack, label ?: name)
        if (controlled) {
            Text(
                "상대가 보여주는 중입니다", Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall,
            )
        } else {
            TextButton(
                onClick = {
                    val v = view ?: return@TextButton
                    if (isPlaying) v.pause() else v.start()
                    isPlaying = !isPlaying
                    onPlayback?.invoke(v.currentPosition.toLong(), isPlaying)
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            ) { Text(if (isPlaying) "❚❚ 일시정지" else "▶ 재생", color = Color.White) }
        }
    }
    // The viewer seeks only when more than a second off, so small link delays don't make it stutter.
    LaunchedEffect(controlled, posMs, playing, view) {
        val v = view ?: return@LaunchedEffect
        if (!controlled) return@LaunchedEffect
        if (abs(v.currentPosition - posMs) > 1000) v.seekTo(posMs.toInt())
        if (playing) v.start() else v.pause()
        isPlaying = playing
    }
    // While presenting, the position also goes out every two seconds so the viewer doesn't drift.
    LaunchedEffect(isPlaying, controlled) {
        while (isPlaying && !controlled && onPlayback != null) {
            delay(2000)
            view?.let { onPlayback(it.currentPosition.toLong(), true) }
        }
    }
    DisposableEffect(Unit) { onDispose { view?.stopPlayback() } }
}

@Composable
private fun ViewerTopBar(onBack: () -> Unit, label: String?) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← 닫기", color = Color.White) }
        Spacer(Modifier.weight(1f))
        if (label != null) Text(label, color = Color(0xFF7FD4B8), style = MaterialTheme.typography.labelMedium)
    }
}
