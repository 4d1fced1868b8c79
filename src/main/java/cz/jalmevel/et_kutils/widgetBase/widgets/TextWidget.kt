/*
 * Plain text row: bind copies the text, gravity, pixel size and a color resolved from textColorRes
 * onto the layout's TextView.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getETColor

/**
 * Prostý text.
 */
class TextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_text

    var text: String? = null
    var gravity: Int = Gravity.START
    /**
     * Converted to pixels once, at construction; setTextSize receives pixels, so the size is not
     * scaled again.
     */
    var textSizePx: Float = DisplayUtils.spToPx(16f)
    @ColorRes
    var textColorRes: Int = Defaults.textColor

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.widgetTextView).let {
            it.text = text
            it.gravity = gravity
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            // textColorRes is a resource id, resolved with the view's context on each bind.
            it.setTextColor(getETColor(it.context, textColorRes))
        }
    }
}
