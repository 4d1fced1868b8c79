/*
 * Base of dashboard tiles. At construction it clears the row background and padding, and each
 * default bind forces the item view to a square of computedWidth. Subclasses supply the layout and
 * the binding. The lateinit section and icon must be set before anything reads them.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Dashboard tile of one section: a square [computedWidth] px wide, with the section's icon and an
 * optional unread count. Tiles have no row background or padding of their own.
 */
abstract class BasicDashboardWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    lateinit var section: SectionBrief
    lateinit var icon: Icon
    var computedWidth: Int = 0
    var bubbleCount: Int? = null

    init {
        bgColorRes = android.R.color.transparent
        paddingLeftPx = 0
        paddingTopPx = 0
        paddingRightPx = 0
        paddingBottomPx = 0
    }

    /**
     * The section's own picture as the tile background; null means the configured tile background
     * icon is used.
     */
    open fun getBackgroundBitmap(): Bitmap? = section.thumbnailPath?.value?.let { BitmapFactory.decodeFile(it) }

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bindDefault(holder)
        // computedWidth starts at 0, so it must be set before binding or the tile has no size.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            width = computedWidth
            height = computedWidth
        }
    }
}
