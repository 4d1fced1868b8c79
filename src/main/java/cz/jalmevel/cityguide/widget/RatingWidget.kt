/*
 * Rating rows of a detail. Two widgets load the average, the vote count and the comments of a guid
 * through one shared loader, and a marketplace widget shows values its caller sets. Each widget
 * keeps its last holder; its first bind starts a load, and the answer updates its fields and
 * rebinds that holder. latestLoads numbers loads per widget class and guid, so only the newest
 * answer is applied.
 */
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

/** The number of the latest load of each widget kind and guid, counted on the main thread. */
private val latestLoads = HashMap<Pair<Class<*>, String>, Int>()

/**
 * Loads the rating of [guid] from `c.clientBaseUrl + "rating?guid="`, JSON
 * `{"rating": Float, "count": Int, "comments": [String]}`, off the main thread. [onLoaded] runs on
 * the thread of [view], and only for the latest load of [guid] by a widget of [kind]: a rebuilt
 * detail hands the row to a new widget, and its rate button may still reload the old one. A failed
 * request changes nothing.
 */
private fun loadRating(kind: Class<*>, guid: String, view: View?, onLoaded: (JSONObject) -> Unit) {
    // The class is part of the key, so a rating load and a comments load of the same guid don't
    // drop each other's answers.
    val key = kind to guid
    // Example: two loads of guid "7" by RatingWidget get numbers 1 and 2. When answer 1 arrives
    // the map holds 2, so it is dropped.
    val request = (latestLoads[key] ?: 0) + 1
    latestLoads[key] = request
    thread {
        val json = runCatching {
            JSONObject(URL("${c.clientBaseUrl}rating?guid=${URLEncoder.encode(guid, "UTF-8")}").readText())
        }.getOrNull() ?: return@thread
        // With no view nothing is posted, so a widget that was never bound gets no answer.
        view?.post { if (latestLoads[key] == request) onLoaded(json) }
    }
}

private fun bindRating(view: View, rating: Float, count: Int) {
    view.findViewById<RatingBar>(R.id.ratingBar).rating = rating
    view.findViewById<TextView>(R.id.ratingCount).text = "($count)"
}

/**
 * Average rating and the number of votes of the rated object [guid], loaded when first shown and
 * on [reload].
 */
class RatingWidget(val guid: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(guid.hashCode().toLong(), guid) {

    override val viewLayoutId: Int = R.layout.widget_rating

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var rating: Float = 0f
    var count: Int = 0

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // Only the first bind loads, and later binds show the stored values without a request.
        val first = lastHolder == null
        lastHolder = holder
        bindRating(holder.itemView, rating, count)
        if (first) reload()
    }

    fun reload() {
        loadRating(javaClass, guid, lastHolder?.itemView) {
            rating = it.optDouble("rating", 0.0).toFloat()
            count = it.optInt("count")
            // lastHolder is already set, so this rebind shows the new values without starting
            // another load.
            lastHolder?.let { h -> bind(h) }
        }
    }
}

/**
 * The comments given with the ratings of [guid], one per line, loaded when first shown and on
 * [reaload].
 */
class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rating_commentary

    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var guid: String? = null
    var comments: List<String> = emptyList()

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val first = lastHolder == null
        lastHolder = holder
        // Example: comments "Nice" and "Loud" show as two paragraphs split by a blank line.
        holder.itemView.findViewById<TextView>(R.id.ratingCommentaryText).text = comments.joinToString("\n\n")
        if (first) reaload()
    }

    fun reaload() {
        // Without a guid no load is made and the comments stay empty.
        val guid = guid ?: return
        loadRating(javaClass, guid, lastHolder?.itemView) { json ->
            val array = json.optJSONArray("comments")
            // A missing comments array gives an empty list.
            comments = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
            lastHolder?.let { bind(it) }
        }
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
        // Before the first bind the value is only stored and is shown once bound.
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
