/*
 * Binds a row button's icon, title and arrow from its properties on every bind, so changes show
 * only at the next bind. The JvmName annotations rename the property setters on the JVM. Without
 * them the explicit setX functions would clash with them, since a nullable and a non-null String,
 * or two Ints, share one JVM signature.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Row button: an icon tinted with [tintColor], the [title] and an arrow unless [hideArrow].
 * The `setX` functions serve callers that use the setter form.
 */
class BasicButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_basic_button

    @set:JvmName("iconUrlProp")
    var iconUrl: String? = null
    @set:JvmName("tintColorProp")
    var tintColor: Int = getETColor(appContext, R.color.colorPrimary)
    @set:JvmName("titleProp")
    var title: String = ""
    @set:JvmName("textColorProp")
    var textColor: EtColorRes? = null
    /** A colour int, used before [textColor]. */
    var textColorInt: Int? = null
    @set:JvmName("hideArrowProp")
    var hideArrow: Boolean = false
    /**
     * A Typeface style constant, applied with a null typeface so the style is set on the default
     * font.
     */
    var typeFace: Int = Typeface.NORMAL
    /**
     * Both are pixel values, and the defaults convert 24 and 16 dp.
     */
    var iconSize: Int = getDp(24)
    var iconRightMargin: Int = getDp(16)

    fun setIconUrl(url: String) { iconUrl = url }
    fun setTintColor(color: Int) { tintColor = color }
    fun setTitle(text: String) { title = text }
    fun setTextColor(color: EtColorRes) { textColor = color }
    fun setHideArrow(hide: Boolean) { hideArrow = hide }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<ImageView>(R.id.buttonIcon).apply {
                // With no url the drawable is cleared and the icon is hidden, which also clears an
                // icon left on a recycled view.
                setImageDrawable(iconUrl?.let { Icon(it, tintColor).drawable })
                visible(iconUrl != null)
                // The cast requires the layout to give the icon margin layout params.
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = iconSize
                    height = iconSize
                    rightMargin = iconRightMargin
                }
            }
            findViewById<TextView>(R.id.buttonTitle).apply {
                text = title
                setTypeface(null, typeFace)
                // Colour order: textColorInt, then textColor's resource, then the list title
                // colour.
                setTextColor(textColorInt ?: getETColor(context, textColor?.res ?: R.color.listItemTitleColor))
            }
            findViewById<View>(R.id.buttonArrow).visible(!hideArrow)
        }
    }
}
