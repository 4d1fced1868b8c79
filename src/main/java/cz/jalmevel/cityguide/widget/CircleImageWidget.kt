/*
 * Binds an ImageView as a circle heightPx on both sides. It loads the url when one is set and the
 * drawable resource otherwise, and clips the view to an oval outline.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Picture cut to a circle [heightPx] wide: the one at [url] (path or url), or else [drawableRes].
 */
class CircleImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_circle_image

    var url: String? = null
    @DrawableRes
    var drawableRes: Int = 0
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    var heightPx: Int = getDp(100)

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.circleImage).apply {
            layoutParams = layoutParams.apply {
                width = heightPx
                height = heightPx
            }
            scaleType = this@CircleImageWidget.scaleType
            url?.let { setImageUrl(it) } ?: run {
                tag = null
                setImageResource(drawableRes)
            }
            // The oval background provides the outline that clipToOutline cuts the image to.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            clipToOutline = true
        }
    }
}
