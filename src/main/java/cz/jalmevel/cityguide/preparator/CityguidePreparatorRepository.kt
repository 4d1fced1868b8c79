/*
 * Turns a feed URL into stored data. importFeed fetches and parses the XML, downloads the files it
 * references, then writes everything in one database transaction. It returns null on any failure.
 * importCustomUrl and importFeeds run importFeed on the IO dispatcher and report back on the main
 * thread.
 */
package cz.jalmevel.cityguide.preparator

import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.App
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_importer.util.PreparatorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL

/**
 * Imports the app's data feeds (format: [FeedParser]) into [App.database].
 */
class CityguidePreparatorRepository : PreparatorRepository<CityguidePreparatorResponse> {

    override fun importCustomUrl(
        url: String,
        activity: FragmentActivity,
        onSuccess: (CityguidePreparatorResponse, String) -> Unit,
        onError: () -> Unit
    ) {
        // This runs in GlobalScope, so the work is not cancelled with the activity. The result
        // reaches the callbacks through runOnUiThread of the activity that was passed in.
        GlobalScope.launch(Dispatchers.IO) {
            val feed = importFeed(url)
            activity.runOnUiThread { if (feed != null) onSuccess(feed, url) else onError() }
        }
    }

    companion object {
        /**
         * Downloads, parses and stores the feed at [url] (blocking; not on the main thread).
         * Null when it cannot be fetched or parsed; the database is then unchanged.
         */
        fun importFeed(url: String): CityguidePreparatorResponse? = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            val feed = try {
                // use closes the stream after parsing, and finally disconnects even when parsing
                // throws.
                connection.inputStream.use { FeedParser.parse(it) }
            } finally {
                connection.disconnect()
            }
            // Each thumbnailPath and attribute path is passed through PreparatorUtils.download and
            // the result is stored in its place. This happens before the database write, so a
            // failing download ends the import with nothing stored.
            feed.sections.forEach { section ->
                section.thumbnailPath = section.thumbnailPath?.let { PreparatorUtils.download(it.value) }
                section.items.forEach { item ->
                    item.thumbnailPath = item.thumbnailPath?.let { PreparatorUtils.download(it.value) }
                    item.attributes.forEach { it.path = it.path?.let { p -> PreparatorUtils.download(p.value) } }
                }
            }
            App.database.replace(feed.sections)
            feed
        } catch (e: Exception) {
            Timber.e(e, "Feed import failed: %s", url)
            null
        }

        /**
         * Imports the feeds at [urls] one after another in the background, then calls [onDone] on
         * the main thread.
         */
        fun importFeeds(urls: List<String>, onDone: () -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {
                // importFeed catches its own exceptions, so one bad URL does not stop the ones
                // after it, and onDone always runs once the loop ends.
                urls.filter { it.isNotBlank() }.forEach { importFeed(it) }
                withContext(Dispatchers.Main) { onDone() }
            }
        }
    }
}
