/*
 * Three list rows: a general item row, a point-of-interest row that differs only by type, and a
 * header row that reuses the header layout. The item row shows either the picture at iconUrl,
 * loaded by setImageUrl, or the icon's drawable. The tint is applied only to the icon, so a loaded
 * picture keeps its colours.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * List row: an image ([iconUrl], a picture path or url) or else the [icon] tinted with
 * [iconTintColor], then the title and an optional subtitle.
 */
open class ListItemWidgetV2(idLong: Long = -1L, idString: String = idLong.toString()) :
        MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idLong, idString) {

    override val viewLayoutId: Int = R.layout.widget_list_item

    var titleText: String = ""
    var subtitleText: String? = null
    var iconUrl: String? = null
    var icon: Icon? = null
    var iconTintColor: Int? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.listItemTitle).text = titleText
            findViewById<TextView>(R.id.listItemSubtitle).apply {
                text = subtitleText
                visible(!subtitleText.isNullOrBlank())
            }
            findViewById<ImageView>(R.id.listItemImage).apply {
                val url = iconUrl
                if (url != null) setImageUrl(url) else {
                    tag = null
                    setImageDrawable(icon?.drawable)
                }
                // For a url the tint is set to null, which removes a tint left on a recycled view.
                // Example: url set and tint red gives no tint.
                ImageViewCompat.setImageTintList(this, iconTintColor?.takeIf { url == null }?.let { ColorStateList.valueOf(it) })
                // The image is hidden only when neither a url nor an icon is set.
                visible(url != null || icon != null)
            }
        }
    }

    /**
     * The icon is hashed by its url, so two Icon objects with the same url count as equal.
     */
    override fun getHash(): String? = hashForDiff ?: "$titleText|$subtitleText|$iconUrl|${icon?.url}|$iconTintColor"
}

/**
 * Row of a point of interest in a detail.
 */
class ListItemWidgetPoi : ListItemWidgetV2()

/**
 * Row of a header section: its title in bold.
 */
class ListItemWidgetHeader(idLong: Long = -1L, idString: String = idLong.toString()) :
        MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idLong, idString) {

    override val viewLayoutId: Int = R.layout.widget_list_header

    var titleText: String = ""

    init {
        accessibilityIsHeader = true
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.headerLabel).apply {
            text = titleText
            setTextColor(getETColor(context, R.color.listItemTitleColor))
        }
        // The right label of the shared header layout is always hidden here.
        holder.itemView.findViewById<TextView>(R.id.headerRightLabel).visible(false)
    }

    override fun getHash(): String? = hashForDiff ?: titleText
}
