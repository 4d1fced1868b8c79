/*
 * Binds a filter section header: a text label on a colored container with a switch. Tapping the
 * container or the switch itself flips the checked field and the switch together. bind copies
 * headerText, backgroundColor and checked into the recycled view. It then wires listeners so that
 * a user toggle updates checked before it reaches onCheckedChanges. areContentsTheSame lets the
 * list skip rebinding when these values match.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class FilterHeaderWidgetX(
    idString: String = "-1"
) : MyDynamicWidget<DynamicViewHolder>(
    idLong = -1L,
    idString = idString
) {
    @LayoutRes
    override val viewLayoutId: Int = R.layout.widget_filter_header

    /**
     * Set on each bind to the holder last used; this class only writes it.
     */
    var lastHolder: DynamicViewHolder? = null

    var headerText: String = ""
    var backgroundColor: Int = Color.parseColor("#99b6245c")
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    var checked: Boolean = false

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        lastHolder = holder

        with(holder.itemView){
            findViewById<TextView>(R.id.textHeader).text = headerText

            findViewById<ConstraintLayout>(R.id.container).setBackgroundColor(backgroundColor)
            // Setting isChecked here fires the switch listener attached below, so onCheckedChanges
            // also hears container taps.
            findViewById<ConstraintLayout>(R.id.container).setOnClickListener{
                checked = !checked
                findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            }
            // The listener is detached before isChecked is set. Otherwise, restoring a recycled
            // view's state would fire a listener left from an earlier bind, which would rewrite
            // checked and report a change the user never made.
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    checked = isChecked
                    onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
                }
            })

            findViewById<SwitchCompat>(R.id.switchFilter).tint(
                Color.WHITE,
                appContext.getETColor(R.color.gray_background),
                Color.parseColor("#5F6A6C"),
                Color.parseColor("#5F6A6C")
            )
        }
    }

    /**
     * Any widget of another type returns false. A match also needs equal hashCode() values, not
     * just equal display fields.
     */
    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        (toCompare as? FilterHeaderWidgetX)?.let { compareTo ->
            return super.areContentsTheSame(toCompare)
                    && headerText == compareTo.headerText
                    && backgroundColor == compareTo.backgroundColor
                    && checked == compareTo.checked
                    && hashCode() == toCompare.hashCode()
        }
        return false
    }
}
