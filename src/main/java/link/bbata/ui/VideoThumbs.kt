/*
 * Extracts video frames and durations with MediaMetadataRetriever and caches thumbnails by path;
 * peek reads only the cache, get extracts on a miss.
 */
package link.bbata.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

object VideoThumbs {
    // Access-ordered LRU cache holding at most 12 thumbnails.
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        // Runs after each insert, so the least recently accessed entry is evicted when a
        // thirteenth arrives.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) =
            size > 12
    }

    fun peek(path: String?): Bitmap? =
        if (path == null) null else synchronized(cache) { cache[path] }

    fun get(path: String): Bitmap? {
        synchronized(cache) { cache[path]?.let { return it } }
        // Extraction runs outside the lock, so concurrent misses on one path may each decode.
        val bmp = extract(path) ?: return null
        synchronized(cache) { cache[path] = bmp }
        return bmp
    }

    fun durationMs(path: String): Long = runCatching {
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(path)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        }
    }.getOrDefault(0L)

    private fun extract(path: String): Bitmap? = runCatching {
        val f = File(path)
        if (!f.exists() || f.length() == 0L) return null
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(path)
            // Time is in microseconds: nearest sync frame to one second, else the retriever's
            // default frame.
            mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime()
        }
    }.getOrNull()
}
