/*
 * Spacer or divider row: it sizes a single view to heightPx with side margins and fills it with a
 * color resource. The defaults give a transparent, zero-height row.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getETColor

/**
 * Mezera nebo oddělovací čára výšky [heightPx] v barvě [color].
 */
class SpaceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_space

    var heightPx: Int = 0
    @ColorRes
    var color: Int = R.color.transparent
    var marginLeftPx: Int = 0
    var marginRightPx: Int = 0

    override fun bindDefault(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        // Runs after the base padding, so the row is exactly as tall as the spacer, with no
        // default padding around it.
        holder.itemView.setPadding(0, 0, 0, 0)
    }

    override fun bind(holder: DynamicViewHolder) {
        val space = holder.itemView.findViewById<View>(R.id.spaceView)
        // The cast requires the parent layout to supply margin-capable params.
        val lp = space.layoutParams as ViewGroup.MarginLayoutParams
        lp.height = heightPx
        lp.leftMargin = marginLeftPx
        lp.rightMargin = marginRightPx
        // Reassigned so that the changed params take effect.
        space.layoutParams = lp
        space.setBackgroundColor(getETColor(space.context, color))
    }
}
