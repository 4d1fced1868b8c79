/*
 * Loads pictures into ImageViews off the main thread. A two-thread pool decodes, a cache keyed by
 * source string serves repeats, and results are posted back to the main looper. The view's tag
 * holds the source it last asked for and is the only guard against stale results.
 */
package cz.jalmevel.et_kutils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

private val imageExecutor = Executors.newFixedThreadPool(2)
/**
 * Without a sizeOf override, LruCache counts entries, so this cache holds 20 bitmaps whatever
 * their size.
 */
private val imageCache = LruCache<String, Bitmap>(20)
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Načte obrázek z http(s) url nebo z cesty k souboru na pozadí (nejvýš 2048 px na delší straně).
 * Když se view mezitím dostane jiný zdroj, výsledek zahodí.
 */
fun ImageView.loadImage(source: String?) {
    // Setting the tag first marks this source as wanted, so any earlier load still running sees a
    // different tag and is dropped.
    tag = source
    setImageDrawable(null)
    if (source.isNullOrBlank()) return
    imageCache.get(source)?.let { setImageBitmap(it); return }
    imageExecutor.execute {
        val bitmap = try {
            decodeImage(source)
        } catch (e: Exception) {
            null
        }
        mainHandler.post {
            if (bitmap != null) imageCache.put(source, bitmap)
            if (tag == source) setImageBitmap(bitmap)
        }
    }
}

private fun decodeImage(source: String): Bitmap? {
    fun open(): InputStream = if (source.startsWith("http")) URL(source).openStream() else File(source).inputStream()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample doubles until the longer side fits 2048. For 5000 px, sample 2 gives 2500 and
    // sample 4 gives 1250, so 4 is used. If the bounds pass fails, both sizes are -1 and the
    // sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    return open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}
