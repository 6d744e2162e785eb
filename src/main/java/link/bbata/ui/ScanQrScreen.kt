package link.bbata.ui

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import link.bbata.AppPermissions
import link.bbata.Node
import link.bbata.identity.ContactCode
import link.bbata.identity.Identity

/** What a scanned code or a `bbata://add` link led to. */
sealed interface AddResult {
    data class Added(val key: String) : AddResult
    data class Refused(val message: String) : AddResult
}

/** Adds the contact a QR text (`bbata:…`) or a `bbata://add?…` link names; the one path for scans and links. */
fun addContactFromCode(node: Node, raw: String): AddResult {
    val parsed = ContactCode.decode(raw) ?: ContactCode.parseLink(raw)
        ?: return AddResult.Refused("빠링 친구 코드가 아닙니다")
    val key = Identity.hex(parsed.key)
    // Adding oneself would make a chat with this very device.
    if (key == node.identity.hexPublic) return AddResult.Refused("내 코드입니다. 친구의 코드를 읽어 주세요.")
    node.addContactFromQr(key, parsed.name.ifBlank { Identity.DEFAULT_NAME }, parsed.relayKey?.let { Identity.hex(it) } ?: "")
    return AddResult.Added(key)
}

/** The text of the QR code in [frame], or null when none can be read. */
fun decodeQr(frame: LuminanceSource): String? = try {
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(frame))).text
} catch (e: ReaderException) {
    null
}

/**
 * Binds the back camera and hands each frame to the callback on a camera thread; returns the unbind.
 * A var because Robolectric has no camera: tests put a binder here that feeds a QR image instead.
 */
internal var bindQrCamera: (Context, LifecycleOwner, (LuminanceSource) -> Unit) -> () -> Unit = ::bindBackCamera

/** 친구의 QR 을 카메라로 읽어 친구로 추가한다. 처음 읽힌 올바른 코드 하나만 추가하고 [onAdded]에 그 키를 넘긴다. */
@Composable
fun ScanQrScreen(node: Node, onBack: () -> Unit, onAdded: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var allowed by remember { mutableStateOf(AppPermissions.granted(ctx, Manifest.permission.CAMERA)) }
    var refused by remember { mutableStateOf<String?>(null) }
    val added by rememberUpdatedState(onAdded)
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }

    // Asked once on entry; after a denial the button below opens the app settings, and returning re-reads it.
    LaunchedEffect(Unit) { if (!allowed) ask.launch(Manifest.permission.CAMERA) }
    LifecycleResumeEffect(Unit) { allowed = AppPermissions.granted(ctx, Manifest.permission.CAMERA); onPauseOrDispose {} }

    if (allowed) DisposableEffect(owner) {
        val main = ContextCompat.getMainExecutor(ctx)
        // Only read on the main thread, so the frames queued after the first good code add nothing more.
        var done = false
        val unbind = bindQrCamera(ctx, owner) { frame ->
            // Decoding is the heavy part and stays on the camera thread; the store and navigation run on main.
            val raw = decodeQr(frame) ?: return@bindQrCamera
            main.execute {
                if (done) return@execute
                when (val r = addContactFromCode(node, raw)) {
                    is AddResult.Added -> { done = true; added(r.key) }
                    is AddResult.Refused -> refused = r.message
                }
            }
        }
        onDispose { unbind() }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }
            Text("친구 QR 스캔", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(12.dp))
        if (allowed) {
            Text(
                "친구 화면의 빠링 QR 을 카메라에 비춰 주세요. 읽히면 바로 친구로 추가되고 대화방이 열립니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            refused?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            Text(
                "카메라 권한이 없어 QR 을 읽을 수 없습니다.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = { AppPermissions.openAppSettings(ctx) }) { Text("설정에서 카메라 켜기") }
        }
    }
}

/** CameraX analysis on the back camera, bound as [CameraSender] binds the front one. */
private fun bindBackCamera(ctx: Context, owner: LifecycleOwner, onFrame: (LuminanceSource) -> Unit): () -> Unit {
    val exec = Executors.newSingleThreadExecutor()
    var provider: ProcessCameraProvider? = null
    // Set when the screen lets go; a provider that arrives after that must not bind the camera.
    var closed = false
    val future = ProcessCameraProvider.getInstance(ctx)
    future.addListener({
        if (closed) return@addListener
        // Without a camera (or CameraX) the provider stays null and nothing is bound.
        provider = future.runCatching { get() }.getOrNull()
        val p = provider ?: return@addListener
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            // A QR held at arm's length needs more pixels than a video frame.
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
                    )
                    .build()
            )
            .build()
        analysis.setAnalyzer(exec) { img ->
            runCatching { lumaOf(img)?.let(onFrame) }
            img.close()
        }
        runCatching {
            p.unbindAll()
            p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        }
    }, ContextCompat.getMainExecutor(ctx))
    return {
        closed = true
        runCatching { provider?.unbindAll() }
        exec.shutdown()
    }
}

/** The Y plane of a YUV frame: QR decoding needs only brightness. */
private fun lumaOf(img: ImageProxy): LuminanceSource? {
    if (img.format != ImageFormat.YUV_420_888) return null
    val plane = img.planes[0]
    val buf = plane.buffer
    // Rows are rowStride bytes apart, and the last row may be shorter than the stride.
    val data = ByteArray(plane.rowStride * img.height)
    buf.get(data, 0, minOf(buf.remaining(), data.size))
    return PlanarYUVLuminanceSource(data, plane.rowStride, img.height, 0, 0, img.width, img.height, false)
}
