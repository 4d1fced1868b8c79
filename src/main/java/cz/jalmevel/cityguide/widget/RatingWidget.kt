package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Loads the rating of [guid] from `c.clientBaseUrl + "rating?guid="`, JSON
 * `{"rating": Float, "count": Int, "comments": [String]}`, off the main thread. [onLoaded] runs on
 * the thread of [view]; a failed request changes nothing.
 */
private fun loadRating(guid: String, view: View?, onLoaded: (JSONObject) -> Unit) {
    thread {
        val json = runCatching {
            JSONObject(URL("${c.clientBaseUrl}rating?guid=${URLEncoder.encode(guid, "UTF-8")}").readText())
        }.getOrNull() ?: return@thread
        view?.post { onLoaded(json) }
    }
}

private fun bindRating(view: View, rating: Float, count: Int) {
    view.findViewById<RatingBar>(R.id.ratingBar).rating = rating
    view.findViewById<TextView>(R.id.ratingCount).text = "($count)"
}

/**
 * Average rating and the number of votes of the rated object [guid], loaded when first shown and
 * on [reload]. Only the answer to the latest load of [guid] is shown: a rebuilt detail hands the row
 * to a new widget, and its rate button may still reload the old one.
 */
class RatingWidget(val guid: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(guid.hashCode().toLong(), guid) {

    override val viewLayoutId: Int = R.layout.widget_rating

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var rating: Float = 0f
    var count: Int = 0

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val first = lastHolder == null
        lastHolder = holder
        bindRating(holder.itemView, rating, count)
        if (first) reload()
    }

    fun reload() {
        val request = (latest[guid] ?: 0) + 1
        latest[guid] = request
        loadRating(guid, lastHolder?.itemView) {
            if (request != latest[guid]) return@loadRating
            rating = it.optDouble("rating", 0.0).toFloat()
            count = it.optInt("count")
            lastHolder?.let { h -> bind(h) }
        }
    }

    private companion object {
        val latest = HashMap<String, Int>()
    }
}

/**
 * The comments given with the ratings of [guid], one per line, loaded when first shown and on
 * [reaload]. Only the answer to the latest load of [guid] is shown, as in [RatingWidget].
 */
class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rating_commentary

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var guid: String? = null
    var comments: List<String> = emptyList()

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val first = lastHolder == null
        lastHolder = holder
        holder.itemView.findViewById<TextView>(R.id.ratingCommentaryText).text = comments.joinToString("\n\n")
        if (first) reaload()
    }

    fun reaload() {
        val guid = guid ?: return
        val request = (latest[guid] ?: 0) + 1
        latest[guid] = request
        loadRating(guid, lastHolder?.itemView) { json ->
            if (request != latest[guid]) return@loadRating
            val array = json.optJSONArray("comments")
            comments = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
            lastHolder?.let { bind(it) }
        }
    }

    private companion object {
        val latest = HashMap<String, Int>()
    }
}

/**
 * Rating of a marketplace item, as given by the caller.
 */
class MpRatingWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rating

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    private var rating: Float = 0f
    private var count: Int = 0

    fun setRating(value: Float) {
        rating = value
        lastHolder?.let { bind(it) }
    }

    fun setCount(value: Int) {
        count = value
        lastHolder?.let { bind(it) }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        bindRating(holder.itemView, rating, count)
    }
}
