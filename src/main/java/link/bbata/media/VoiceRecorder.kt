package link.bbata.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

private const val TAG = "BBata/Voice"

/**
 * 음성 메시지용 녹음(짧은 클립). MediaRecorder → AAC/M4A(24kbps, 16kHz 모노).
 * 파일은 앱 내부 디렉터리(filesDir/voice)에 남긴다. 약 [MIN_MS]보다 짧으면 폐기한다.
 */
class VoiceRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var current: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    /** 녹음 시작. 진행 중인 녹음은 먼저 종료한다. 성공 시 true. */
    fun start(): Boolean {
        // Any recording in progress is finalized first, and its file stays if it is long enough.
        stop()
        val dir = File(ctx.filesDir, "voice").apply { mkdirs() }
        val f = File(dir, "v_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx)
        else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16_000)
            r.setAudioEncodingBitRate(24_000)
            r.setAudioChannels(1)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            current = f
            startedAt = System.currentTimeMillis()
            return true
        } catch (e: Throwable) {
            Log.w(TAG, "녹음 시작 실패: ${e.message}")
            runCatching { r.release() }
            recorder = null
            current = null
            return false
        }
    }

    /**
     * 녹음 종료. 성공 시 (파일, 초 단위 길이). 너무 짧거나 실패하면 null(파일 폐기).
     * stop()에서 나는 예외는 runCatching으로 흡수한다.
     */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val f = current
        // Fields are cleared before stopping, so isRecording is false even if stop() throws.
        recorder = null
        current = null
        val durMs = System.currentTimeMillis() - startedAt
        runCatching { r.stop() }.onFailure { Log.w(TAG, "녹음 중지 실패: ${it.message}") }
        runCatching { r.release() }
        // Clips under MIN_MS are deleted. For example, 650 ms returns null.
        if (f == null || !f.exists() || durMs < MIN_MS) {
            runCatching { f?.delete() }
            return null
        }
        // Whole seconds, rounded down, with a floor of 1. For example, 700 ms gives 1 and 1999 ms
        // gives 1.
        val secs = (durMs / 1000).toInt().coerceAtLeast(1)
        return f to secs
    }

    /** 녹음 중지 + 파일 폐기(취소). */
    fun cancel() {
        // Read current before stop() clears it. The file is deleted even when stop() kept it.
        val f = current
        stop()
        runCatching { f?.delete() }
    }

    companion object { const val MIN_MS = 700L }
}
