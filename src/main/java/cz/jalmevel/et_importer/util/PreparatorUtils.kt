/*
 * Manages files in a preparator folder under the app's files directory. download copies an http(s)
 * resource there and returns its path. getLocalFilePath resolves relative names against the same
 * folder. getGpxFile reads a track from such a path into the small Gpx tree declared at the end.
 */
package cz.jalmevel.et_importer.util

import android.util.Xml
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber
import java.io.File
import java.net.URL

/**
 * Files of imported feeds: downloads, local paths and GPX tracks.
 */
object PreparatorUtils {

    /**
     * The folder is recomputed on each use from appContext, so it is never resolved before the
     * application context is set.
     */
    private val dir get() = File(appContext.filesDir, "preparator")

    /**
     * Downloads an http(s) [url] into the app's files and returns its local path; a value that is
     * not an url is kept as it is. Null when the download fails.
     */
    fun download(url: String): StringPath? {
        // Any value starting with http, https included, is downloaded; everything else passes
        // through unchanged.
        if (!url.startsWith("http")) return StringPath(url)
        return try {
            // The name is the url's hash in hex, an underscore, and the last path segment with its
            // query cut and other characters replaced. A url ending in /a b.jpg?x=1 gives the hash
            // followed by _a_b.jpg. The same url always maps to the same file, so a repeated
            // download overwrites it.
            val name = Integer.toHexString(url.hashCode()) + "_" +
                url.substringAfterLast('/').substringBefore('?').replace(Regex("[^A-Za-z0-9._-]"), "_")
            val file = File(dir.apply { mkdirs() }, name)
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            StringPath(file.absolutePath)
        } catch (e: Exception) {
            Timber.e(e, "Download failed: %s", url)
            null
        }
    }

    /**
     * Absolute path of an existing local file; a relative [path] is looked up among the
     * downloaded files. Null when there is no such file.
     */
    fun getLocalFilePath(path: String): String? =
        File(path).let { if (it.isAbsolute) it else File(dir, path) }.takeIf { it.isFile }?.absolutePath

    /**
     * Reads the GPX file at [path] (trk/trkseg/trkpt); null when it is missing or unreadable.
     */
    fun getGpxFile(path: String?): Gpx? {
        // A null path, or one with no file behind it, returns null before any parsing.
        val file = getLocalFilePath(path ?: return null) ?: return null
        return try {
            File(file).inputStream().use { input ->
                val parser = Xml.newPullParser().apply { setInput(input, null) }
                val treks = mutableListOf<Trek>()
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    // trk opens a new track, trkseg adds a segment to the latest track, and trkpt
                    // adds a point to that track's latest segment. An element that comes before
                    // its parent is dropped through lastOrNull. A missing or non-numeric lat or
                    // lon becomes null.
                    when (parser.name) {
                        "trk" -> treks.add(Trek(mutableListOf()))
                        "trkseg" -> treks.lastOrNull()?.trekSegments?.add(TrekSegment(mutableListOf()))
                        "trkpt" -> treks.lastOrNull()?.trekSegments?.lastOrNull()?.trekPoints?.add(
                            TrekPoint(
                                parser.getAttributeValue(null, "lat")?.toDoubleOrNull(),
                                parser.getAttributeValue(null, "lon")?.toDoubleOrNull()))
                    }
                }
                Gpx(treks)
            }
        } catch (e: Exception) {
            Timber.e(e, "Bad GPX: %s", path)
            null
        }
    }

    class Gpx(val treks: List<Trek>?)
    class Trek(val trekSegments: MutableList<TrekSegment>?)
    class TrekSegment(val trekPoints: MutableList<TrekPoint>?)
    class TrekPoint(val latitude: Double?, val longitude: Double?)
}
