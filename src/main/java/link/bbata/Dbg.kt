/*
 * Copies info and warning messages from logcat into a file in app storage, trimming it to stay
 * roughly bounded. init must run before anything is written; until then messages reach logcat
 * only. tail reads back the newest lines.
 */
package link.bbata

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 디버깅용 파일 로그. Log 로 가던 내용을 앱 파일(debug.log)에도 기록한다.
 */
object Dbg {
    private const val MAX_BYTES = 256 * 1024
    @Volatile private var file: File? = null
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()

    fun init(ctx: Context) { if (file == null) file = File(ctx.filesDir, "debug.log") }

    fun i(tag: String, msg: String) { Log.i(tag, msg); write(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); write(tag, msg) }

    private fun write(tag: String, msg: String) {
        val f = file ?: return
        synchronized(lock) {
            runCatching {
                // Example: once the file grows past 256 KiB, say to 300 KiB, only its last 150 KiB
                // is kept before the new line is appended. The lock keeps trimming, appending and
                // the shared formatter to one thread at a time.
                if (f.length() > MAX_BYTES) {
                    // 앞쪽을 자른다. 디버그 로그는 움직이는 창이면 충분하다.
                    val tail = f.readBytes().let { it.copyOfRange(it.size / 2, it.size) }
                    f.writeBytes(tail)
                }
                f.appendText("${stamp.format(Date())} $tag: $msg\n")
            }
        }
    }

    /**
     * Returns an empty list before init or when reading fails.
     */
    fun tail(n: Int = 80): List<String> =
        file?.runCatching { readLines().takeLast(n) }?.getOrDefault(emptyList()) ?: emptyList()
}
