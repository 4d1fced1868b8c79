/*
 * A list widget that draws a single button with rounded corners, an optional fill, stroke and
 * ripple, configured through mutable properties that are read when the widget is bound.
 * bindDefault styles the surrounding row, and bind applies all button settings to the
 * AppCompatButton found by id in the inflated layout. bind stores the holder, which buttonEnable
 * needs to reach the view later.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.DrawableUtils

/**
 * Tlačítko se zakulacenými rohy
 */
class RoundedButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * The inflated layout must contain an AppCompatButton with id button, because bind and
     * buttonEnable look it up on every call.
     */
    override val viewLayoutId: Int = R.layout.widget_rounded_button

    var text: String = ""
    /**
     * This is a color resource id resolved through getETColor during bind, whereas fillColor is
     * used directly as a color value.
     */
    var textColorRes: Int = R.color.white

    /**
     * Vnitřní barva pozadí.
     */
    var fillColor: Int? = null

    /**
     * @see android.view.ViewGroup.LayoutParams.MATCH_PARENT
     * @see android.view.ViewGroup.LayoutParams.WRAP_CONTENT
     */
    var widthPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * @see android.view.ViewGroup.LayoutParams.MATCH_PARENT
     * @see android.view.ViewGroup.LayoutParams.WRAP_CONTENT
     */
    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Zakulacení rohů
     */
    var roundRadiusPx: Float = 20f.dp
    /**
     * Stroke width and color take effect only on Lollipop and newer, where bind builds a
     * GradientDrawable.
     */
    var strokeWidthPx: Int = 0
    var strokeColorRes: Int = R.color.colorAccent

    /**
     * @see android.graphics.Typeface.NORMAL
     * @see android.graphics.Typeface.ITALIC
     * @see android.graphics.Typeface.BOLD
     * @see android.graphics.Typeface.BOLD_ITALIC
     */
    var typeface: Int = Typeface.NORMAL

    /**
     * Povolit / zakázat tlačítko
     */
    var isEnable: Boolean = true

    /**
     * Styles the row view rather than the button: any null background or padding value falls back
     * to the matching Defaults entry, and the background resource is resolved to its default
     * color.
     */
    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        // Default background
        holder.itemView.setBackgroundColor(
                AppCompatResources.getColorStateList(holder.itemView.context,
                        bgColorRes ?: Defaults.backgroundColor).defaultColor)

        // Default Paddings
        holder.itemView.setPadding(paddingLeftPx ?: Defaults.paddingLeft,
                paddingTopPx ?: Defaults.paddingTop,
                paddingRightPx ?: Defaults.paddingRight,
                paddingBottomPx ?: Defaults.paddingBottom)

    }

    var holder: MyDynamicWidget.DynamicViewHolder? = null
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // The holder must be stored before buttonEnable is called below, or that call would find
        // no view and change nothing.
        this.holder = holder
        val view = holder.itemView

        view.findViewById<AppCompatButton>(R.id.button).text = text
        // Passing the button's current typeface keeps its font family and changes only the style,
        // such as BOLD.
        view.findViewById<AppCompatButton>(R.id.button).setTypeface(view.findViewById<AppCompatButton>(R.id.button).typeface, typeface)
        view.findViewById<AppCompatButton>(R.id.button).setTextColor(getETColor(view.context, textColorRes))
        view.findViewById<AppCompatButton>(R.id.button).setOnClickListener(onClickListener)

        // These values may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants, and they
        // are written straight into the button's layout params.
        view.findViewById<AppCompatButton>(R.id.button).layoutParams.height = heightPx
        view.findViewById<AppCompatButton>(R.id.button).layoutParams.width = widthPx

        // The row is made non-clickable so that only the inner button reacts to taps.
        view.setOnClickListener(null)
        view.isClickable = false

        buttonEnable(isEnable)

        // Below Lollipop only a flat fill is applied, so radius and stroke are ignored, and a null
        // fillColor leaves the layout's own background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (fillColor != null)
                view.findViewById<AppCompatButton>(R.id.button).setBackgroundColor(fillColor!!)
        }
        else {
            GradientDrawable().also { drawable ->
                if (fillColor != null)
                    drawable.setColor(fillColor!!)
                drawable.cornerRadius = roundRadiusPx
                drawable.setStroke(strokeWidthPx, getETColor(view.context, strokeColorRes))
                // The ripple wraps the shape only when a click listener is set, so a button
                // without a listener shows no touch feedback.
                if (onClickListener != null)
                    view.findViewById<AppCompatButton>(R.id.button).background = DrawableUtils.getRippleDrawable(getETColor(appContext, R.color.ripple), drawable)
                else
                    view.findViewById<AppCompatButton>(R.id.button).background = drawable
             }
        }

    }

    /**
     * Before the first bind, holder is null and nothing changes, including isEnable. When a holder
     * exists, a disabled button is drawn at 25% opacity.
     */
    fun buttonEnable(enable: Boolean) {
        holder?.itemView?.let {
            isEnable = enable
            it.findViewById<AppCompatButton>(R.id.button)?.isEnabled = enable
            if (isEnable)
                it.findViewById<AppCompatButton>(R.id.button)?.alpha = 1f
            else
                it.findViewById<AppCompatButton>(R.id.button)?.alpha = 0.25f
        }
    }
}
