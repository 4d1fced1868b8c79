/*
 * On every bind, fills the single weatherText view with the widget_weather string, formatted with
 * the weatherDefaultLatitude and weatherDefaultLongitude values of c. Nothing else is loaded or
 * stored, so each bind writes the same text.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Weather row of the noticeboard for the configured place (`c.weatherDefaultLatitude/Longitude`).
 */
class WeatherWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_weather

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.weatherText).text =
                holder.itemView.context.getString(R.string.widget_weather, c.weatherDefaultLatitude, c.weatherDefaultLongitude)
    }
}
