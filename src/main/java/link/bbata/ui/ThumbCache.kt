/*
 * Decodes image files into downsampled bitmaps and keeps them in one shared, lock-guarded LRU map.
 * peek only reads the map, while get reads it, decodes on a miss outside the lock and then stores
 * the result.
 */
package link.bbata.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Image thumbnails decoded down to about [THUMB_PX], kept in a small LRU cache like [VideoThumbs]. */
object ThumbCache {
    // Access-ordered LRU cache holding at most 24 thumbnails.
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) =
            size > 24
    }

    fun peek(path: String?): Bitmap? =
        if (path == null) null else synchronized(cache) { cache[path] }

    fun get(path: String): Bitmap? {
        // As in VideoThumbs, concurrent misses may both decode; the later put wins.
        synchronized(cache) { cache[path]?.let { return it } }
        // A missing, empty or undecodable file yields null and is not cached, so the next get
        // tries again.
        val bmp = decode(path) ?: return null
        synchronized(cache) { cache[path] = bmp }
        return bmp
    }

    private fun decode(path: String): Bitmap? = runCatching {
        val f = File(path)
        if (!f.exists() || f.length() == 0L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Halves while the longer side stays at least THUMB_PX, so a 4000 px photo decodes at
        // 1000 px instead of full size.
        var sample = 1
        // If the bounds decode fails, outWidth and outHeight are -1, the loop never runs, and the
        // full-size decode is tried.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_PX) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}
