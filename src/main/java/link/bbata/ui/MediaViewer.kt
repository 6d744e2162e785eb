/*
 * Renders a full-screen photo viewer and the video message body for a chat UI built with Jetpack
 * Compose. ImageViewerScreen paints a bitmap from the cache peek right away, then reloads it on
 * the IO dispatcher. It applies scale and offset through a graphics layer, taking them from its
 * own gesture state or, when controlled, from the caller's ViewTransform. Local gestures are
 * reported outward through onTransform so a caller can mirror them. VideoBody loads a frame
 * thumbnail and the duration off the main thread, shows a play glyph or the download percentage,
 * and formats the duration with mmss.
 */
package link.bbata.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.bbata.data.StoredMessage

/** Image viewer with two-finger pinch zoom and drag pan.
 *  When `controlled`, the zoom/offset come from [transform] and local gestures are disabled. */
@Composable
fun ImageViewerScreen(
    path: String,
    onBack: () -> Unit,
    transform: ViewTransform = ViewTransform(),
    controlled: Boolean = false,
    onTransform: ((ViewTransform) -> Unit)? = null, // reports the local gesture
    coViewLabel: String? = null,
) {
    // Keyed on path, so opening a different image resets zoom to 1 and both offsets to 0. These
    // hold only gesture state and are ignored while controlled, but they keep their values.
    var localScale by remember(path) { mutableFloatStateOf(1f) }
    var localOx by remember(path) { mutableFloatStateOf(0f) }
    var localOy by remember(path) { mutableFloatStateOf(0f) }
    // The source is chosen on each recomposition, so when controlled turns false the view jumps
    // back to whatever local values were last stored.
    val scale = if (controlled) transform.scale else localScale
    val ox = if (controlled) transform.offsetX else localOx
    val oy = if (controlled) transform.offsetY else localOy

    // The peeked bitmap is the initial value so a cached image shows on the first frame, and
    // produceState restarts only when path changes.
    val cached = ThumbCache.peek(path)
    val bmp by produceState(cached, path) {
        // Whatever get returns replaces the peeked bitmap, so a null result shows the error text
        // even if peek had found one.
        value = withContext(Dispatchers.IO) { ThumbCache.get(path) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        val b = bmp
        if (b != null) {
            // In controlled mode no pointerInput is attached, so touches do nothing. Keying on
            // path restarts the detector for each new image.
            val gesture = if (controlled) Modifier else Modifier.pointerInput(path) {
                detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    localScale = (localScale * zoom).coerceIn(1f, 6f)
                    // Pan accumulates only while zoomed in, and falling back to scale 1 recentres
                    // the image. Otherwise the offsets have no bound.
                    if (localScale > 1f) { localOx += pan.x; localOy += pan.y } else { localOx = 0f; localOy = 0f }
                    // Sent after every gesture event with the updated triple, including events
                    // where the scale stayed pinned at a clamp.
                    onTransform?.invoke(ViewTransform(localScale, localOx, localOy))
                }
            }
            // graphicsLayer scales about the layer centre and translates in pixels, while
            // ContentScale.Fit letterboxes the bitmap inside the full-size area.
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = "사진",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = ox, translationY = oy)
                    .then(gesture),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text("사진을 열 수 없습니다", Modifier.align(Alignment.Center), color = Color.White)
        }
        // Declared after the image so the close button and label draw above it in the Box.
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 닫기", color = Color.White) }
            Spacer(Modifier.weight(1f))
            if (coViewLabel != null) {
                Text(coViewLabel, color = Color(0xFF7FD4B8), style = MaterialTheme.typography.labelMedium)
            }
        }
        // In controlled mode a notice is shown instead of the hint. Otherwise the zoom hint
        // appears only while the scale is at most 1.01.
        if (controlled) {
            Text(
                "상대가 보여주는 중입니다",
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        } else if (scale <= 1.01f) {
            Text(
                "두 손가락으로 확대할 수 있습니다",
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Color.White.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Whether the file name has a known video extension. */
fun isVideoName(name: String?): Boolean {
    // Null becomes an empty string, which matches nothing. Lowercasing lets "CLIP.MP4" match, and
    // only the suffix counts, so "a.mp4.txt" is false.
    val n = (name ?: "").lowercase()
    return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".mkv") || n.endsWith(".webm") || n.endsWith(".3gp") || n.endsWith(".avi")
}

/** Video message body: a frame thumbnail (when the file is local or the message is our own)
 *  with a play icon or the download progress, plus the file name and duration. */
@Composable
fun VideoBody(m: StoredMessage, onOpen: () -> Unit) {
    // Prefers the local filePath and falls back to sourcePath.
    val path = m.filePath ?: m.sourcePath
    val onCol = if (m.mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // Peek (no IO) first so a cached frame paints in the very first frame — no flash.
    val cachedThumb = VideoThumbs.peek(path)
    // Progress is a key so the load reruns as the download advances. A frame is requested only
    // once filePath exists or the message is our own; otherwise the value becomes null, replacing
    // any peeked thumbnail.
    val thumb by produceState(cachedThumb, path, m.progress) {
        value = if (path != null && (m.filePath != null || m.mine))
            withContext(Dispatchers.IO) { VideoThumbs.get(path) }
        else null
    }
    // Starting at 0 hides the duration text until a positive value arrives. Keyed only on path, so
    // it is not retried when progress changes.
    val durMs by produceState(0L, path) {
        value = if (path == null) 0L else withContext(Dispatchers.IO) { VideoThumbs.durationMs(path) }
    }
    Column(Modifier.size(240.dp, 190.dp).clickable(onClick = onOpen)) {
        Box(Modifier.fillMaxWidth().height(150.dp).background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
            thumb?.let { Image(it.asImageBitmap(), contentDescription = m.fileName, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            // At progress 1 or more the play glyph shows; below that the percentage is truncated,
            // so 0.456 shows as 45%.
            if (m.progress >= 1f) Text("▶", color = Color.White, fontSize = 34.sp)
            else Text("${(m.progress * 100).toInt()}%", color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(m.fileName ?: "동영상", color = onCol.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
            // Integer division drops partial seconds, so 125900 ms becomes 125 s and shows as
            // "2:05".
            if (durMs > 0) Text(mmss(durMs / 1000), color = onCol.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Minutes never roll over into hours, so 3725 seconds gives "62:05".
 */
private fun mmss(sec: Long): String = "%d:%02d".format(sec / 60, sec % 60)
