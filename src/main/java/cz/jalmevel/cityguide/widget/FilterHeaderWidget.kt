/*
 * Binds a filter header row: the header text and background color go on a container whose click
 * toggles a switch, and the switch state is mirrored in checked and forwarded to onCheckedChanges.
 * Wherever code sets isChecked, it detaches the listener first, so only user changes reach the
 * callback. The last bound holder is kept so that a parent can later set the switch through
 * switchFromParent without firing that callback.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class FilterHeaderWidget (idString: String = (-1).toString()) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var headerText: String = ""
    var backgroundColor: Int = Color.parseColor("#99b6245c")
    var onCheckedChanges: OnCheckedChangeListener? = null
    /**
     * Holds the most recent holder passed to bind; it is null until the first bind, and until then
     * chengeCheckWithoutChange does nothing.
     */
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var checked: Boolean = false
    var bindedCnt = 0


    override val viewLayoutId: Int
        get() = R.layout.widget_filter_header

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        bindDefault(holder)
        bindedCnt++
        lastHolder = holder
        holder.itemView.findViewById<ConstraintLayout>(R.id.container).setBackgroundColor(this.backgroundColor)
        // A tap anywhere on the row toggles the switch, which runs the checked listener below,
        // updating checked and notifying onCheckedChanges.
        holder.itemView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
            holder.itemView.findViewById<SwitchCompat>(R.id.switchFilter).toggle()
        }
        holder.itemView.findViewById<TextView>(R.id.textHeader).apply {
            text = this@FilterHeaderWidget.headerText
        }


        // The listener is removed before checked is restored, because a recycled view may still
        // carry a listener from an earlier bind that would fire on this assignment.
        holder.itemView.findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(null)
        holder.itemView.findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
        // User changes are written back to checked before being forwarded, so the next bind
        // restores the same state.
        holder.itemView.findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(object: OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                this@FilterHeaderWidget.checked = isChecked
                onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
            }
        })
        holder.itemView.findViewById<SwitchCompat>(R.id.switchFilter).tint(Color.WHITE,
                                                                                    appContext.getETColor(R.color.gray_background),
                                                                                    Color.parseColor("#5F6A6C"),
                                                                                    Color.parseColor("#5F6A6C"))

    }

    /**
     * Any other widget type counts as different; for a FilterHeaderWidget, the base check, header
     * text, background color, checked flag and hashCode must all match.
     */
    override fun <W : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        var isSame = toCompare is FilterHeaderWidget
        if(!isSame){
            return false
        }

        isSame = isSame && super.areContentsTheSame(toCompare)
        toCompare as FilterHeaderWidget
        isSame = isSame && this.headerText == toCompare.headerText
        isSame = isSame && this.backgroundColor == toCompare.backgroundColor
        isSame = isSame && this.checked == toCompare.checked
        isSame = isSame && this.hashCode() == toCompare.hashCode()

        return isSame
    }

    /**
     * Sets the bound switch without notifying onCheckedChanges; the checked field is left as is,
     * and switchFromParent assigns it before calling this.
     */
    fun chengeCheckWithoutChange(check: Boolean = false){
        lastHolder?.itemView?.findViewById<SwitchCompat>(R.id.switchFilter)?.apply {
            this.setOnCheckedChangeListener(null)
            this.isChecked = check
            this.setOnCheckedChangeListener(object: OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    this@FilterHeaderWidget.checked = isChecked
                    onCheckedChanges?.onCheckedChanged(buttonView, isChecked)
                }
            })

        }
    }

    /**
     * A null value leaves both the field and the switch unchanged.
     */
    fun switchFromParent(value: Boolean? = null){
        value?.let {
            checked = value
            // Keeps the wrapping listener, so later taps on the switch still update checked.
            chengeCheckWithoutChange(value)
        }
    }
}
