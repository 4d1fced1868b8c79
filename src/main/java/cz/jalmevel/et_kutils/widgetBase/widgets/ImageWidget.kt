/*
 * Image row: each bind applies the height and scale type, then shows the drawable resource if one
 * is set, otherwise loads url.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.loadImage

/**
 * Obrázek z resource [drawableRes], jinak z [url].
 */
class ImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_image

    @DrawableRes
    var drawableRes: Int? = null
    var url: String? = null
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun bind(holder: DynamicViewHolder) {
        val image = holder.itemView.findViewById<ImageView>(R.id.widgetImageView)
        // Set on every bind because recycled views keep the previous widget's values; the default
        // is WRAP_CONTENT.
        image.layoutParams.height = heightPx
        image.scaleType = scaleType
        val res = drawableRes
        // The resource takes precedence, and url is ignored while drawableRes is non-null.
        if (res != null) {
            image.tag = null
            image.setImageResource(res)
        } else {
            image.loadImage(url)
        }
    }
}
