/*
 * Binds a list header that is marked as an accessibility header. The label is shown in the primary
 * or title colour, and the right label is hidden when blank. Taps on the right label call the
 * callback.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Header of a list block: the [label] (in the primary colour when [isPrimary]) and, when not blank,
 * a clickable [rightLabel] on the right.
 */
class ListHeaderWidget(
    var label: String,
    var isPrimary: Boolean,
    var rightLabel: String = "",
    var rightLabelClickCallback: (() -> Unit)? = null
) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_list_header

    init {
        accessibilityIsHeader = true
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.headerLabel).apply {
                text = label
                setTextColor(getETColor(context, if (isPrimary) R.color.colorPrimary else R.color.listItemTitleColor))
            }
            findViewById<TextView>(R.id.headerRightLabel).apply {
                text = rightLabel
                visible(rightLabel.isNotBlank())
                // The callback is read at tap time, so one set after binding is still used. With
                // no callback a tap does nothing.
                setOnClickListener { rightLabelClickCallback?.invoke() }
            }
        }
    }

    /**
     * The callback is not hashed, so replacing only the callback is not seen as a change.
     */
    override fun getHash(): String? = "$label|$isPrimary|$rightLabel"
}
