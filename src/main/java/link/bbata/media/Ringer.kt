package link.bbata.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import link.bbata.Prefs

/**
 * 통화 벨 — 착신은 고른 벨소리(없으면 시스템 기본)와 진동, 발신은 연결음. [stop]이 둘 다 끈다.
 */
class Ringer(private val ctx: Context) {
    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null
    private val vibrator: Vibrator? get() = ctx.getSystemService(Vibrator::class.java)

    fun startIncoming() {
        stop()
        val uri = Prefs(ctx).ringtoneUri?.let { Uri.parse(it) }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        runCatching {
            ringtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        }.onFailure { Log.w("BBata/Ring", "벨소리 재생 실패: ${it.message}") }
        // Ring pattern: 1 s on, 1 s off, repeated from index 0 until stop().
        runCatching { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0)) }
    }

    fun startOutgoing() {
        stop()
        // TONE_SUP_RINGTONE repeats its cadence until stopped, like a ring-back on a phone line.
        runCatching {
            tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.onFailure { Log.w("BBata/Ring", "연결음 재생 실패: ${it.message}") }
    }

    fun stop() {
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { tone?.stopTone(); tone?.release() }
        tone = null
        runCatching { vibrator?.cancel() }
    }
}
