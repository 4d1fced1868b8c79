package cz.jalmevel.et_importer.data

import androidx.fragment.app.FragmentActivity

/**
 * Imports a data feed into the local database.
 */
interface PreparatorRepository<T> {
    /**
     * Downloads the feed at [url] in the background and stores it. On the main thread of [activity]
     * it then calls [onSuccess] with the parsed feed and the url, or [onError] when the feed could
     * not be fetched or parsed (the database stays unchanged).
     */
    fun importCustomUrl(url: String, activity: FragmentActivity, onSuccess: (T, String) -> Unit, onError: () -> Unit)
}
