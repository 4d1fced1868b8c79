/*
 * Renders a simpler filter option row: text, an optional tinted icon and a switch, with no alert
 * text or preference updates. bind copies rowText, rowIcon, tintColor and checked into the
 * recycled view. Container taps flip checked and the switch, and the switch reports changes
 * straight to onCheckedChanges.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class FilterRowWidgetX(
    idString: String = "-1"
) : MyDynamicWidget<DynamicViewHolder>(
    idLong = -1L,
    idString = idString
) {
    @LayoutRes
    override val viewLayoutId: Int = R.layout.widget_filter_row

    var lastHolder: DynamicViewHolder? = null

    var rowText: String = ""
    var rowIcon: Icon? = null
    var tintColor: Int = Color.parseColor("#99b6245c")
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    var checked: Boolean = false

    /**
     * Returns false for other widget types; the callback itself is not compared.
     */
    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        (toCompare as? FilterRowWidgetX)?.let { compareTo ->
            return super.areContentsTheSame(toCompare)
                    && rowText == compareTo.rowText
                    && tintColor == compareTo.tintColor
                    && checked == compareTo.checked
                    && rowIcon == compareTo.rowIcon
        }
        return false
    }

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        super.bindDefault(holder)

        with(holder.itemView){
            findViewById<TextView>(R.id.textRow).text = rowText
            // Tint and drawable are applied only when the icon will be shown; a hidden icon keeps
            // whatever it had from earlier binds.
            val showIcon = !c.hideFilterImage && rowIcon != null
            if (showIcon){
                ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.imageIcon), ColorStateList.valueOf(tintColor))
                findViewById<ImageView>(R.id.imageIcon).setImageDrawable(rowIcon!!.drawable)
            }
            findViewById<ImageView>(R.id.imageIcon).visible(showIcon)
            findViewById<LinearLayout>(R.id.container).setOnClickListener{
                checked = !checked
                findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            }
            // The old listener is removed before restoring isChecked, so recycling a view does not
            // report a change.
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            // The caller's listener is attached directly, so a tap on the switch itself does not
            // update checked here. Container taps do, since they set checked before changing the
            // switch.
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(
                onCheckedChanges
            )
            findViewById<SwitchCompat>(R.id.switchFilter).tint(
                tintColor
            )
        }
    }
}
