/*
 * Two rows of the events filter screen. Both use the filter name as the string id and its hashCode
 * as the long id. They bind only text, plus a cancel cross on the filter row that shows only when
 * a listener is set.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Events filter row: the [title], the [count] of events it holds and, when [cancelOnClick] is set,
 * a cross that removes the filter. [id] is the filter's name.
 */
class EventsFilterWidget(id: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id.hashCode().toLong(), id) {

    override val viewLayoutId: Int = R.layout.widget_events_filter

    var title: String = ""
    var count: Int = 0
    var cancelOnClick: View.OnClickListener? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.eventsFilterTitle).text = title
            findViewById<TextView>(R.id.eventsFilterCount).text = count.toString()
            findViewById<TextView>(R.id.eventsFilterCancel).apply {
                visible(cancelOnClick != null)
                // A null listener also clears any listener a recycled view kept.
                setOnClickListener(cancelOnClick)
            }
        }
    }

    /**
     * The listener is hashed only as present or absent, so swapping one listener for another does
     * not count as a change.
     */
    override fun getHash(): String? = "$title|$count|${cancelOnClick != null}"
}

/**
 * "Add filter" row of the events screen.
 */
class NewFilterEventWidget(id: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id.hashCode().toLong(), id) {

    override val viewLayoutId: Int = R.layout.widget_new_filter_event

    var title: String = ""

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.newFilterTitle).text = title
    }

    /**
     * The title is the whole hash, so rows with equal titles compare unchanged.
     */
    override fun getHash(): String? = title
}
