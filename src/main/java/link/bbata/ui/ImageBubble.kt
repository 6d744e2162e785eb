/*
 * Renders an image message as a 240dp-wide clickable card: a thumbnail or placeholder glyph, a
 * dimming spinner overlay while the transfer is unfinished, and a footer with the error, a
 * byte-count progress bar, or the name and size. The thumbnail comes from ThumbCache. A
 * synchronous peek seeds the state, then an IO-thread load refreshes it. The two helper functions
 * below stand alone, and humanBytesShort formats every size in the footer.
 */
package link.bbata.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.bbata.data.StoredMessage

internal const val THUMB_PX = 720

@Composable
fun ImageBody(m: StoredMessage, onOpen: () -> Unit) {
    // filePath wins over sourcePath. When both are null no decode is attempted and the placeholder
    // stays.
    val path = m.filePath ?: m.sourcePath
    val onCol = if (m.mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface

    // 캐시에 있으면 첫 화면부터 동기로 채워 깜빡임 제거. 없으면 비동기 디코드(이미지 파일만).
    val peeked: Bitmap? = ThumbCache.peek(path)
    // Because progress is a key, the load restarts on every progress change, so a thumbnail can
    // appear mid-transfer. The peeked bitmap is shown until the first run finishes.
    val bmp by produceState(peeked, path, m.progress) {
        // This decodes only when the message has a filePath or is mine. Otherwise the state
        // becomes null, replacing even a bitmap that peek found.
        value = if (path != null && (m.filePath != null || m.mine)) {
            withContext(Dispatchers.IO) { ThumbCache.get(path) }
        } else null
    }

    // The height keeps the bitmap's aspect ratio at 240dp width. A 1920x1080 image gives 135dp;
    // 1080x1920 gives about 427dp, which is capped to 320dp. With no bitmap the height is 160dp.
    val boxHeight = bmp?.let { (it.height * 240f / it.width).dp.coerceAtMost(320.dp) } ?: 160.dp
    val name = m.fileName ?: "사진"

    Column(modifier = Modifier.width(240.dp).clickable(onClick = onOpen)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(boxHeight).clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            bmp?.let { b ->
                Image(
                    bitmap = b.asImageBitmap(), contentDescription = name,
                    modifier = Modifier.fillMaxWidth().height(boxHeight), contentScale = ContentScale.Crop,
                )
            } ?: Text("🖼", style = MaterialTheme.typography.headlineMedium)
            // The spinner overlay shows only while unfinished and error-free, so a failed transfer
            // drops the overlay and shows the footer error instead.
            if (m.progress < 1f && m.error == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(boxHeight).background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        progress = { m.progress.coerceAtLeast(0.02f) }, modifier = Modifier.size(40.dp), color = Color.White,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Error is checked first, so a failed transfer shows its message even though progress is
        // still below 1.
        when {
            m.error != null -> Text("실패: ${m.error}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            m.progress < 1f -> {
                LinearProgressIndicator(progress = { m.progress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(2.dp))
                Text(
                    "${humanBytesShort((m.fileSize * m.progress).toLong())} / ${humanBytesShort(m.fileSize)}",
                    color = onCol.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall,
                )
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight and fill = false, a long name shrinks to one line so the size text
                // stays visible.
                Text(name, color = onCol.copy(alpha = 0.85f), maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(6.dp))
                Text(humanBytesShort(m.fileSize), color = onCol.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * The check is case-insensitive on the extension alone. A null name counts as empty and returns
 * false.
 */
fun isImageName(name: String?): Boolean {
    val n = (name ?: "").lowercase()
    return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") ||
        n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".bmp") ||
        n.endsWith(".heic") || n.endsWith(".heif")
}

/**
 * KB values are truncated by integer division, so 1536 becomes "1 KB". MB values keep one decimal,
 * formatted with the default locale.
 */
internal fun humanBytesShort(b: Long): String = when {
    b >= 1024 * 1024 -> String.format("%.1f MB", b / 1024.0 / 1024.0)
    b >= 1024 -> "${b / 1024} KB"
    else -> "$b B"
}
