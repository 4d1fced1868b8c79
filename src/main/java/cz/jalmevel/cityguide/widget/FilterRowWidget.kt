/*
 * Renders one selectable option inside a filter section: an optional tinted icon, a label with an
 * optional small raised alert suffix, and a switch mirroring checked. bind pushes the widget's
 * fields into the recycled view. User toggles flow through switchListener, which updates checked
 * before forwarding to onCheckedChanges. switchFromParent lets outside code set the state without
 * triggering that callback. Once an alert has been bound, the option is passed to FilterPrefs and
 * alertText is emptied, so the suffix appears for one bind only.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class FilterRowWidget(
    val sectionGuid: Long,
    val option : Option,
    idString: String = "-1"
) : MyDynamicWidget<DynamicViewHolder>(
    idLong = -1L,
    idString = idString
) {
    @LayoutRes
    override val viewLayoutId: Int = R.layout.widget_filter_row

    var text: String = ""
    var alertText: String = ""
    var icon: Icon? = null
    var tintColor: Int = Color.parseColor("#99b6245c")
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    var checked: Boolean = false

    /**
     * Kept so switchFromParent can reach the switch of the view this widget was last bound to; it
     * is null until the first bind.
     */
    var lastHolder: DynamicViewHolder? = null

    /** Keeps checked in step with the switch before passing the change on. */
    private val switchListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        checked = isChecked
        onCheckedChanges?.onCheckedChanged(button, isChecked)
    }

    /**
     * Returns false for other widget types. The callback is compared with ==, so swapping in a
     * different listener object counts as a content change unless its equals says otherwise.
     */
    override fun <W : MyDynamicWidget<DynamicViewHolder>> areContentsTheSame(toCompare: W): Boolean {
        (toCompare as? FilterRowWidget)?.let { compareTo ->
            return super.areContentsTheSame(toCompare)
                    && text == compareTo.text
                    && alertText == compareTo.alertText
                    && tintColor == compareTo.tintColor
                    && onCheckedChanges == compareTo.onCheckedChanges
                    && checked == compareTo.checked
                    && icon == compareTo.icon
        }
        return false
    }

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        super.bindDefault(holder)

        with(holder.itemView){
            ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.imageIcon), ColorStateList.valueOf(tintColor))
            // The icon is shown only when it exists and the hideFilterImage flag on c is off. When
            // hidden, the view keeps whatever drawable it already had.
            val showIcon = !c.hideFilterImage && icon != null
            if (showIcon){
                findViewById<ImageView>(R.id.imageIcon).setImageDrawable(icon!!.drawable)
            }
            findViewById<ImageView>(R.id.imageIcon).visible(showIcon)

            val finalText = if (alertText.isBlank()){
                text
            }else{
                SpannableStringBuilder(text).apply {
                    val alertTextColor = Color.parseColor("#77B265")
                    val foregroundSpan = ForegroundColorSpan(alertTextColor)
                    // All three starts are taken before the append, so every span covers exactly
                    // the appended part. For text "Parks" and alertText "new", the spans run from
                    // 5 to 9, over the non-breaking space and "new".
                    val foregroundStart = length
                    val superscripSpan = SuperscriptSpan()
                    val superscripStart = length
                    val relativeSizeSpan = RelativeSizeSpan(0.75f)
                    val relativeSizeStart = length
                    // A non-breaking space keeps the alert from being wrapped onto a line apart
                    // from the label's last word.
                    append("\u00A0"+alertText)
                    setSpan(relativeSizeSpan, relativeSizeStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(superscripSpan, superscripStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(foregroundSpan, foregroundStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            findViewById<TextView>(R.id.textRow).text = finalText
            findViewById<LinearLayout>(R.id.container).setOnClickListener{
                checked = !checked
                findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            }
            // Detaching first stops a recycled view's old listener from firing while checked is
            // restored, which would otherwise forward a change nobody made.
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(null)
            findViewById<SwitchCompat>(R.id.switchFilter).isChecked = checked
            findViewById<SwitchCompat>(R.id.switchFilter).setOnCheckedChangeListener(
                switchListener
            )

            findViewById<SwitchCompat>(R.id.switchFilter).tint(
                tintColor
            )

            // Mark the option as noticed and drop its alert
            if (alertText.isNotEmpty() && option.value != null){
                // Runs only when the option has a value. alertText is cleared only after finalText
                // was built above, so the suffix still shows in this bind but not in the next.
                FilterPrefs.optionNoticed(
                    sectionGuid = sectionGuid,
                    optionValue = option.value!!
                )
                alertText = ""
            }
        }
    }

    /**
     * A null value does nothing. Otherwise checked is set and, if a view was bound, the switch is
     * updated with its listener detached, so onCheckedChanges is not called for changes coming
     * from the parent.
     */
    fun switchFromParent(value: Boolean?= null){
        value?.let {
            this.checked = it
            lastHolder?.itemView?.findViewById<SwitchCompat>(
                R.id.switchFilter
            )?.setOnCheckedChangeListener(null)
            lastHolder?.itemView?.findViewById<SwitchCompat>(
                R.id.switchFilter
            )?.isChecked = it
            lastHolder?.itemView?.findViewById<SwitchCompat>(
                R.id.switchFilter
            )?.setOnCheckedChangeListener(
                switchListener
            )
        }
    }
}
