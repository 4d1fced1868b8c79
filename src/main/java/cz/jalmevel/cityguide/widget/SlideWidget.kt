/*
 * Lays out the items in a horizontal RecyclerView whose height is set on every bind. Each page
 * takes a fraction of the screen width and is clipped to a grey rounded background, with its
 * picture and overlay texts on top. The adapter is an inner class, so it reads items and the size
 * fields whenever a page binds. Changing them takes effect on the next bind or rebind.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Horizontally scrolled strip of pictures [heightPx] high, each [pageWidthPercent] of the screen
 * wide, with rounded corners and an optional overlay title and subtitle. The `setX` functions serve
 * callers that use the setter form.
 */
class SlideWidget(val items: ArrayList<SliderItem>) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * One picture: a local [cdnPath] is shown before [iconUrl].
     */
    class SliderItem(
        val overlayTitle: String,
        val overlaySubtitle: String,
        val accessibilityContentDescription: String?,
        val iconUrl: String?,
        val cdnPath: String?,
        val onClick: View.OnClickListener
    )

    override val viewLayoutId: Int = R.layout.widget_slide

    /**
     * The renamed JVM setter avoids a platform declaration clash with the explicit setHeightPx
     * below, and the same holds for the next two properties. getDp runs at construction, so
     * appContext must already be set.
     */
    @set:JvmName("heightPxProp")
    var heightPx: Int = getDp(160)
    @set:JvmName("cornerRadiusPxProp")
    var cornerRadiusPx: Float = 0f
    @set:JvmName("spaceBetwenImagesPxProp")
    var spaceBetwenImagesPx: Int = getDp(8)
    /**
     * This is the share of the display width each page takes. At 0.3 on a 1080 px wide screen, a
     * page is 324 px wide.
     */
    var pageWidthPercent: Float = 0.3f
    var textGravity: Int = Gravity.CENTER

    fun setHeightPx(px: Int) { heightPx = px }
    fun setCornerRadiusPx(px: Float) { cornerRadiusPx = px }
    fun setSpaceBetwenImagesPx(px: Int) { spaceBetwenImagesPx = px }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<RecyclerView>(R.id.slideRecycler).apply {
            layoutParams = layoutParams.apply { height = heightPx }
            // A new layout manager and adapter are set on every bind, so the strip is rebuilt from
            // the current items.
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = SlideAdapter()
        }
    }

    private inner class SlideAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.widget_slide_item, parent, false)) {}

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            with(viewHolder.itemView) {
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = (resources.displayMetrics.widthPixels * pageWidthPercent).toInt()
                    // Only pages before the last get the gap, so the last page ends flush with the
                    // strip.
                    rightMargin = if (position < items.size - 1) spaceBetwenImagesPx else 0
                }
                background = GradientDrawable().apply {
                    cornerRadius = cornerRadiusPx
                    setColor(Color.LTGRAY)
                }
                // Clipping to the outline of the rounded background cuts the picture to the same
                // corners. The light grey fill shows until the picture loads.
                clipToOutline = true
                // A cdnPath wins over iconUrl. setImageUrl decides how the chosen string is shown.
                findViewById<ImageView>(R.id.slideImage).setImageUrl(item.cdnPath ?: item.iconUrl)
                findViewById<LinearLayout>(R.id.slideTexts).gravity = textGravity
                findViewById<TextView>(R.id.slideTitle).apply {
                    text = item.overlayTitle
                    // Blank titles and subtitles are removed from the layout rather than shown
                    // empty.
                    visible(item.overlayTitle.isNotBlank())
                }
                findViewById<TextView>(R.id.slideSubtitle).apply {
                    text = item.overlaySubtitle
                    visible(item.overlaySubtitle.isNotBlank())
                }
                contentDescription = item.accessibilityContentDescription
                setOnClickListener(item.onClick)
            }
        }
    }
}
