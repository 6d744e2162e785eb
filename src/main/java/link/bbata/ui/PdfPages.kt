package link.bbata.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** PDF 페이지를 기기 내장 `android.graphics.pdf.PdfRenderer` 로 비트맵에 그린다. */
object PdfPages {
    // 출력 비트맵의 너비(px).
    private const val WIDTH_PX = 1400

    /** 작은 LRU 캐시 (그린 페이지를 최대 6장까지). */
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        // The access-order flag (true) makes reads refresh an entry, so the least recently used
        // page is dropped once a seventh is added.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > 6
    }

    /** 그리지 않고 센 페이지 수; 오류면 0. */
    fun count(path: String): Int = runCatching { open(path)?.use { it.pageCount } }.getOrNull() ?: 0

    /** 파일 [path]의 [index]번째 페이지(0부터)를 그린다. 오류나 범위 밖 인덱스면 null. */
    fun render(path: String, index: Int): Bitmap? {
        val key = "$path#$index"
        // The lock covers only cache access, not rendering, so a slow render doesn't block other
        // lookups.
        synchronized(cache) { cache[key]?.let { return it } }
        val bmp = runCatching {
            open(path)?.use { renderer ->
                if (index !in 0 until renderer.pageCount) return null
                renderer.openPage(index).use { page ->
                    val h = (page.height * WIDTH_PX.toFloat() / page.width).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(WIDTH_PX, h, Bitmap.Config.ARGB_8888).also { b ->
                        Canvas(b).drawColor(Color.WHITE)
                        page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }.getOrNull() ?: return null
        synchronized(cache) { cache[key] = bmp }
        return bmp
    }

    private fun open(path: String): PdfRenderer? = runCatching {
        val f = File(path)
        if (!f.exists() || f.length() == 0L) return null
        val fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        // A file the renderer refuses still has its descriptor closed.
        try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
    }.getOrNull()
}
