package cz.jalmevel.cityguide.repository

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import org.json.JSONObject
import timber.log.Timber

/**
 * News items that arrive by push.
 */
object NewsRepository {
    /**
     * Stores the pushed item in the background: JSON with `guid` (or `id`), `sectionGuid` (an
     * existing section) and optional `title`, `subtitle`, `text`, `textHtml`, `url`, `iconUrl`,
     * `thumbnailUrl`, `releaseDate` (ms, default now). An item without guid or section is dropped.
     */
    fun addNewsItem(json: JSONObject) {
        val item = ItemFull().apply {
            guid = json.optLong("guid", json.optLong("id"))
            sectionGuid = json.optLong("sectionGuid")
            title = json.optString("title", null)
            subtitle = json.optString("subtitle", null)
            text = json.optString("text", null)
            textHtml = json.optString("textHtml", null)
            url = json.optString("url", null)
            iconUrl = json.optString("iconUrl", null)
            thumbnailUrl = json.optString("thumbnailUrl", null)
            releaseDate = java.util.Date(json.optLong("releaseDate", System.currentTimeMillis()))
        }
        if (item.guid <= 0 || item.sectionGuid <= 0) return
        App.database.queryExecutor.execute {
            try {
                App.database.itemDao().insertFull(item)
            } catch (e: Exception) {
                Timber.e(e, "News item not stored")
            }
        }
    }
}
