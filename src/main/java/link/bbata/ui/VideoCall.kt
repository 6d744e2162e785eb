package link.bbata.ui

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import link.bbata.Node
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

// --- 영상: 보내기 ---

// 표시 크기 320x240(4:3).
private const val VIDEO_W = 320
private const val VIDEO_H = 240
private const val VIDEO_FPS = 12
private const val VIDEO_QUALITY = 50 // JPEG
private const val MAX_VIDEO_BYTES = 56 * 1024

/** 카메라 프레임을 스냅샷처럼 압축해 [Node.sendVideoFrame]로 보낸다. enabled가 true인 동안만. */
@Composable
fun CameraSender(node: Node, enabled: Boolean, front: Boolean = true) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val exec = remember { Executors.newSingleThreadExecutor() }
    // Disposed after the camera effect below, once nothing is bound to the analyzer any more.
    DisposableEffect(Unit) { onDispose { exec.shutdown() } }

    DisposableEffect(enabled, front) {
        // When disabled, nothing is bound. The previous run's onDispose has already unbound the
        // camera.
        if (!enabled) return@DisposableEffect onDispose {}
        val future = ProcessCameraProvider.getInstance(ctx)
        var provider: ProcessCameraProvider? = null
        // Set by onDispose; a provider that arrives after it must not bind the camera any more.
        var disposed = false
        // Only the analyzer reads and writes this, and it runs on the single-thread exec, so it
        // needs no locking.
        var lastSent = 0L
        future.addListener({
            if (disposed) return@addListener
            // If getting the provider fails, it stays null and no camera is bound.
            provider = future.runCatching { get() }.getOrNull()
            val p = provider ?: return@addListener
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageRotationEnabled(true).setTargetRotation(Surface.ROTATION_0)
                // 카메라가 이 크기에 가까운 YUV 프레임을 직접 만들어 주게 한다.
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(VIDEO_W, VIDEO_H),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                            )
                        )
                        .build()
                )
                .build()
            analysis.setAnalyzer(exec) { img ->
                val now = System.currentTimeMillis()
                // 1000 / 12 is 83 ms in integer math, so at most about 12 frames a second are
                // encoded and sent. Frames in between are only closed.
                if (now - lastSent >= 1000L / VIDEO_FPS) {
                    lastSent = now
                    runCatching { jpegOf(img)?.let { node.sendVideoFrame(it) } }
                        .onFailure { Log.w("BBata/Video", "영상 한 장 실패", it) }
                }
                // Runs for skipped and failed frames too; with KEEP_ONLY_LATEST the camera
                // delivers no new frame until this one is closed.
                img.close()
            }
            runCatching {
                // Clears whatever this provider had bound, so switching front/back leaves only the
                // new analysis use case.
                p.unbindAll()
                val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
                               else CameraSelector.DEFAULT_BACK_CAMERA
                p.bindToLifecycle(owner, selector, analysis)
            }.onFailure { Log.w("BBata/Video", "카메라 연결 실패", it) }
        }, ContextCompat.getMainExecutor(ctx))
        onDispose { disposed = true; runCatching { provider?.unbindAll() } }
    }
}

/** 카메라 프레임(YUV) -> 작은 JPEG. 너무 크면 품질을 낮춰 크기를 줄인다. */
private fun jpegOf(img: ImageProxy): ByteArray? {
    // Other formats give null, so nothing is sent for that frame.
    if (img.format != ImageFormat.YUV_420_888) return null
    val (y, u, v) = img.planes
    val w = img.width; val h = img.height
    // Read once per frame, not once per sample.
    val yb = y.buffer; val yr = y.rowStride; val yp = y.pixelStride
    val ub = u.buffer; val ur = u.rowStride; val up = u.pixelStride
    val vb = v.buffer; val vr = v.rowStride; val vp = v.pixelStride
    // NV21 = Y 다음에 V,U를 번갈아 한 배열에 담는다. Rows lie rowStride bytes apart and
    // samples pixelStride bytes apart (padding, planar or interleaved chroma), so each sample is
    // read from its own place.
    val nv21 = ByteArray(w * h * 3 / 2)
    for (r in 0 until h) for (c in 0 until w) nv21[r * w + c] = yb.get(r * yr + c * yp)
    var i = w * h
    for (r in 0 until h / 2) for (c in 0 until w / 2) {
        nv21[i++] = vb.get(r * vr + c * vp)
        nv21[i++] = ub.get(r * ur + c * up)
    }
    val yuv = YuvImage(nv21, ImageFormat.NV21, img.width, img.height, null)
    val rect = Rect(0, 0, img.width, img.height)
    var quality = VIDEO_QUALITY
    repeat(3) {
        val out = ByteArrayOutputStream()
        yuv.compressToJpeg(rect, quality, out)
        val bytes = out.toByteArray()
        // The limit is 56 * 1024 = 57344 bytes.
        if (bytes.size <= MAX_VIDEO_BYTES) return bytes
        // Integer math gives quality 50, then 33, then 22. The loop makes three tries, so a frame
        // still over the limit at 22 is dropped.
        quality = quality * 2 / 3   // 품질을 2/3로 낮춰 다시 시도
    }
    return null   // 크기 제한에 비해 화면이 너무 복잡 — 이 프레임은 건너뜀
}

// --- 영상: 받기 ---

/** 가장 최근에 받은 상대 프레임을 표시한다. 새 프레임이 오면 즉시 교체. */
@Composable
fun RemoteVideo(node: Node, modifier: Modifier = Modifier) {
    val frame by node.remoteFrame.collectAsState()
    // 프레임이 바뀔 때만 JPEG를 디코드한다 — 재구성해도 같은 프레임은 다시 디코드하지 않음.
    val bmp = remember(frame) {
        // If the bytes are null or fail to decode, bmp is null and the placeholder text is shown
        // instead.
        frame?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
    }
    Box(
        modifier = modifier.fillMaxWidth().height(VIDEO_H.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        if (bmp != null) {
            Image(bmp.asImageBitmap(), "상대 화면", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            Text("상대가 아직 카메라를 켜지 않았습니다",
                modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}
