/*
 * Loads a section's items from the editor API and lists each with its first date and, for the
 * user's own items, a publish state. toItem turns each JSON record into an ItemFull that carries
 * the original EditorItem, and a tap opens that item's detail. The two JSON helpers above map null
 * or missing strings to null and skip array entries that are not objects.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.repository.IsoDateAdapter
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONArray
import org.json.JSONObject

/** The string at [name], null when it is missing or null. */
internal fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

/** The objects of a JSON array. */
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Položky sekce z online editoru (`c.editorApiUrl`); detail vlastní položky (creator je
 * [OneSignalUtils.getId]) nabízí úpravu a smazání.
 */
class ListEditorFragmentFinal : SectionWidgetFragment() {

    override fun showData() {
        // Pull-to-refresh reruns the whole request and rebuilds the list.
        w.swipeToRefresh { showData() }
        w.showLoading()
        // For example, section guid 7 requests items?section=7 after editorApiUrl.
        requestJson("GET", "${c.editorApiUrl}items?section=${section.guid}", null, activity) { answer ->
            w.hideLoading()
            // A null answer or a missing items array yields an empty list, because objects()
            // accepts null.
            val items = answer?.optJSONArray("items").objects().map { toItem(it) }
            val model = MyDynamicWidgetListModel()
            items.forEach { item ->
                val editorItem = item.originaEditorItem
                model.add(ListItemWidgetV2(-1L, "editor_${editorItem?.id}").apply {
                    titleText = item.title ?: ""
                    // Joins the formatted first date and, for own items only, the publish state
                    // with a middle dot; empty parts are dropped, so an item without a date shows
                    // only its state or nothing.
                    subtitleText = listOfNotNull(item.dates.firstOrNull()?.startDate?.let { FormatterUtils.FMT_DD_MM_YYYY.format(it) },
                        EditorItem.getPublishStateString(editorItem).takeIf { editorItem?.creator == OneSignalUtils.getId() })
                        .filter { it.isNotEmpty() }.joinToString(" · ")
                    setOnClickListener(View.OnClickListener { navigator.navigate(DetailFragment.newInstance(item, sectionColor = sectionColor)) })
                })
                model.add(W.separatorWidget())
            }
            // A null answer reads as unavailable content, and a successful but empty one as no
            // items found.
            if (items.isEmpty()) model.add(W.baseTextWidget(appContext.getString(if (answer == null) R.string.unavailable_content else R.string.no_items_found)))
            w.adapter?.updateData(model)
        }
    }

    /** An item of the editor JSON as a detail shows it, with its record and section. */
    private fun toItem(o: JSONObject) = ItemFull().apply {
        // Every editor item gets guid -1; its real id travels in the EditorItem record.
        guid = -1L
        sectionGuid = section.guid
        title = o.str("title")
        place = o.str("place")
        text = o.str("text")
        // A missing or unparsable date gives an empty dates list instead of failing the whole
        // list.
        dates = listOfNotNull(o.str("date")?.let { d -> runCatching { IsoDateAdapter.fromJson(d) }.getOrNull() }?.let { Date().apply { startDate = it } })
        parentSectionBrief = section
        // isNull is also true for an absent field, so published stays null then and
        // getPublishStateString sees three states; a missing id reads as 0.
        originaEditorItem = EditorItem(o.optLong("id"), o.str("creator"), if (o.isNull("published")) null else o.optBoolean("published"))
    }

    companion object {
        fun newInstance(section: SectionBrief?) = ListEditorFragmentFinal().apply {
            // Uses the same key EventFragment uses for its section.
            arguments = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", section) }
        }
    }
}
