package link.bbata.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** Renderuje stránky PDF do bitmap přes nativní `android.graphics.pdf.PdfRenderer`. */
object PdfPages {
    // Šířka výstupní bitmapy v px.
    private const val WIDTH_PX = 1400

    /** Malá LRU cache (nejvýš 6 vyrenderovaných stránek). */
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        // The access-order flag (true) makes reads refresh an entry, so the least recently used
        // page is dropped once a seventh is added.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > 6
    }

    /** Počet stran bez renderu; 0 při chybě. */
    fun count(path: String): Int = runCatching { open(path)?.use { it.pageCount } }.getOrNull() ?: 0

    /** Vyrenderuje stránku [index] soubor [path] (0-based), nebo null při chybě/indexu mimo. */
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
