/*
 * Binds a dashboard tile: its icon, a title sized to the tile's width, a masked and optionally
 * shadowed background bitmap, a count bubble and, when the tile is clickable, a ripple. The
 * background is built in a fixed order: choose a source bitmap, render the mask drawable at the
 * same size with vecBitmap, combine the two in maskBmp, then add a shadow if one is set.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.toBitmap

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DashboardWidgetV6 : BasicDashboardWidget() {

    override val viewLayoutId: Int
        get() = R.layout.widget_dashboard7

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        //image
        holder.itemView.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(this.icon.drawable)

        //calc size/width
        val scale = Floats.get(R.dimen.text_tile_constant)
        // Usable width is the computed tile width minus the container's left and right margins
        // (zero when the params are not MarginLayoutParams), converted from px to dp; e.g. 400 px
        // with 16 px margins on each side leaves 368 px before conversion.
        val width = DisplayUtils.pxToDp(this.computedWidth - (((holder.itemView.findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).layoutParams as? MarginLayoutParams)?.leftMargin?:0) + ((holder.itemView.findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).layoutParams as? MarginLayoutParams)?.rightMargin?:0)))
        // Text size scales linearly with that width, so a tile twice as wide gets a title twice as
        // large.
        var f = scale * width

        holder.itemView.findViewById<TextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, f)
        //text
        holder.itemView.findViewById<TextView>(R.id.textView).apply {
            this.text = this@DashboardWidgetV6.section.title
            val horPadding = c.dashboard.dashboardTextHorizonalPadding
            this.setPadding(horPadding,0,horPadding,0)
            this.setTextColor(holder.itemView.color(R.color.white))
            this.layoutParams = (this.layoutParams as? MarginLayoutParams?)?.apply {
                setMargins(0,c.dashboard.dashboardTextTopMargin,0,0)
            }
        }

        //bg
        var dinamicBmp = getBackgroundBitmap()
                ?: Icon(c.tileBackgroundIconUrl).drawable!!.toBitmap() //bitmap as background or tile background icon if it is not set
        // The mask is rendered at the source bitmap's exact size so both bitmaps line up pixel for
        // pixel at the origin in maskBmp.
        val vecBmp = vecBitmap(c.tileBackgroundBitmapMaskShape, dinamicBmp.width, dinamicBmp.height) //mask shape

        //set bitmap mask
        dinamicBmp = maskBmp(dinamicBmp, vecBmp)

        //is necessary set shadows?
        if(c.tileBackgroundShadowSize > 0){
            // The shadow is applied to the already masked bitmap; a size of zero or less skips
            // this step.
            dinamicBmp = BitmapUtils.doShadow(dinamicBmp, c.tileBackgroundShadowSize)
        }

        //to transparent
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageTileBg).setBackgroundColor(Color.TRANSPARENT)

        //position bubble
        holder.itemView.findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
        holder.itemView.findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)

        //is necessary set bubble?
        when(this@DashboardWidgetV6.bubbleCount){
            // Null and zero both hide the bubble; any other value, negative ones included, shows
            // it with that number.
            null -> holder.itemView.findViewById<TextView>(R.id.textBubble).visibility = View.GONE
            0 -> holder.itemView.findViewById<TextView>(R.id.textBubble).visibility = View.GONE
            else -> {
                holder.itemView.findViewById<TextView>(R.id.textBubble).also { textSheet ->
                    textSheet.visibility = View.VISIBLE

                    //shape
                    val shape = GradientDrawable()
                    // The oval stretches to the TextView's bounds, so it is only a circle when the
                    // view is square.
                    shape.shape = GradientDrawable.OVAL
                    shape.setColor(textSheet.color(R.color.bubble_color))
                    textSheet.background = shape
                    //set text
                    textSheet.text = bubbleCount.toString()
                }
            }
        }


        //if tile has click listener
        if(onClickListener != null) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageTileBg).setBackground(DrawableUtils.getRippleDrawable(appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple),BitmapDrawable(appContext.resources, dinamicBmp)))

            // View.setForeground is available on the base View only from API 23, hence the version
            // check; clearing it leaves the ripple as the only touch feedback.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                holder.itemView.foreground = null
            }
        }
        else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageTileBg).setBackground(BitmapDrawable(appContext.resources, dinamicBmp))
        }
    }

    //bitmap masking
    fun maskBmp(source: Bitmap, mask: Bitmap): Bitmap {
        // The result has the source's size and is ARGB_8888, so it keeps alpha for the cut-out
        // areas.
        val container = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(container)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The mask must be drawn first: SRC_IN then keeps each source pixel only where the mask
        // already has alpha, scaled by that alpha, so opaque mask areas show the source and
        // transparent ones stay empty.
        canvas.drawBitmap(mask, 0f, 0f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        canvas.drawBitmap(source, 0f, 0f, paint)
        paint.xfermode = null
        return container
    }

    //drawable to bitmap
    fun vecBitmap(@DrawableRes drawableRes: Int, w: Int, h: Int): Bitmap {
        val drawable = appContext.getETDrawable(drawableRes)
        val canvas = Canvas()

        // If the drawable cannot be loaded, the null-safe calls skip drawing and a fully
        // transparent bitmap is returned, so maskBmp produces an empty tile.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        canvas.setBitmap(bmp)
        // The bounds cover the whole bitmap, so the drawable stretches to w by h whatever its
        // intrinsic size.
        drawable?.setBounds(0, 0, w, h)
        drawable?.draw(canvas)
        return bmp
    }
}
