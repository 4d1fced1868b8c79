/*
 * Binds a parking bar and text from value and max. A missing number becomes 0 on the bar and "?"
 * in the text. Example: value 12 and max 40 show "12 / 40", and with no max the text is "12 / ?".
 */
package cz.jalmevel.cityguide.widget

import android.widget.ProgressBar
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Free parking spots: a bar filled by [value] of [max] and the text "value / max".
 */
class ParkingProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_parking

    var max: Int? = null
    var value: Int? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<ProgressBar>(R.id.parkingProgress).apply {
            // The label is needed because ProgressBar has its own max.
            max = this@ParkingProgressBarWidget.max ?: 0
            progress = value ?: 0
        }
        holder.itemView.findViewById<TextView>(R.id.parkingText).text = "${value ?: "?"} / ${max ?: "?"}"
    }
}
