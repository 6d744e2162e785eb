package link.bbata.media

import android.media.MediaPlayer
import android.util.Log

/**
 * 음성 메시지 재생 — 메시지 단위 토글. 한 번에 하나만 재생(새로 누르면 이전 중지).
 * 정지/완료 시 [onDone]을 호출해 UI 상태를 원복(playingPath 리셋 등) 시킨다.
 */
object VoicePlayer {
    private var player: MediaPlayer? = null

    /** 현재 재생 중인 파일 경로(null = 정지). */
    @Volatile
    var playingPath: String? = null
        private set

    fun toggle(path: String, onDone: () -> Unit) {
        // Tapping the clip that is already playing stops it. stop() never calls onDone, so it is
        // called here.
        if (playingPath == path) {
            stop()
            onDone()
            return
        }
        stop()
        try {
            val p = MediaPlayer()
            // Kept at once, so the failure path below releases it too.
            player = p
            p.setDataSource(path)
            // Natural end releases the player and clears playingPath, then notifies like a manual
            // stop.
            p.setOnCompletionListener { stop(); onDone() }
            p.prepare()
            p.start()
            playingPath = path
        } catch (e: Throwable) {
            Log.w("BBata/Voice", "재생 실패: ${e.message}")
            // stop() releases the failed player. onDone still runs on failure so the UI resets.
            stop()
            onDone()
        }
    }

    fun stop() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playingPath = null
    }
}
