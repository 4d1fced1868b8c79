/*
 * Factory functions build the app's widgets with the sizes, colours and paddings the screens
 * share. Two view helpers are also used by the widgets: list-based padding, and picture loading
 * that tells bundled icons from files and web urls. Most factories only forward their arguments.
 * The few with logic parse or reshape model values before handing them to the widget.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.loadImage
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * The app's widgets as the screens use them.
 */
object W {

    fun baseTextWidget(text: String) = TextWidget().apply { this.text = text }

    fun listHeaderWidget(label: String, isPrimary: Boolean, rightLabel: String = "", rightLabelClickCallback: (() -> Unit)? = null) =
            ListHeaderWidget(label, isPrimary, rightLabel, rightLabelClickCallback)

    /** A thin line between rows. */
    fun separatorWidget() = SpaceWidget().apply {
        // heightPx and the margins are pixels, with the margins taken from Defaults. color is
        // given as a colour resource id, not a colour value.
        heightPx = getDp(1)
        color = R.color.grayDelimiter
        marginLeftPx = Defaults.paddingLeft
        marginRightPx = Defaults.paddingRight
    }

    /** A band above a section of a detail. */
    fun detailHeaderSeparatorWidget() = SpaceWidget().apply {
        heightPx = getDp(8)
        color = R.color.gray_background
    }

    fun detailHeaderWidget(title: String) = TextWidget().apply {
        text = title
        textSizePx = DisplayUtils.spToPx(18f)
        accessibilityIsHeader = true
    }

    /**
     * The string is resolved through appContext, not an activity context.
     */
    fun detailHeaderWidget(@StringRes title: Int) = detailHeaderWidget(appContext.getString(title))

    fun basicButtonWidget() = BasicButtonWidget()

    fun detailButtonWidget(title: String, iconUrl: String, color: Int, onClick: () -> Unit) = BasicButtonWidget().apply {
        this.title = title
        this.iconUrl = iconUrl
        tintColor = color
        onClickListener = View.OnClickListener { onClick() }
    }

    /** The header picture of a detail, edge to edge. */
    fun detailImageWidget(url: String, scale: ImageView.ScaleType) = ImageWidget().apply {
        this.url = url
        scaleType = scale
        heightPx = getDp(250)
        paddingLeftPx = 0
        paddingTopPx = 0
        paddingRightPx = 0
        paddingBottomPx = 0
    }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget(items)

    fun getEditTextWidget(title: String, value: String) = EditTextWidget(title, value)

    fun searchWidget(onText: (String) -> Unit, color: Int) = SearchWidget(onText, color)

    /** A marketplace item row: its first picture, or its icon in its colour. */
    fun listItemWidgetFromMpItem(item: MPItem, onClick: () -> Unit) = ListItemWidgetV2(item.id ?: -1L, item.id.toString()).apply {
        titleText = item.title ?: ""
        iconUrl = item.images?.firstOrNull()?.url
        // Color.parseColor throws on a string it rejects. runCatching turns that into a null
        // colour instead of failing the row.
        icon = Icon(item.iconUrl, item.color?.let { runCatching { Color.parseColor(it) }.getOrNull() })
        onClickListener = View.OnClickListener { onClick() }
    }

    /**
     * A business card from an attribute value: its first line is the name, the rest the text. A
     * value without text gives null.
     */
    fun businessCardWidget(text: String, guid: Long): BusinessCardWidget? {
        // Lines are trimmed and blank ones dropped. The lines "Name", blank, "  Line A", "Line B"
        // give the name Name and the text Line A and Line B joined by a newline. A value of only
        // whitespace leaves no lines and so returns null.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        return BusinessCardWidget(guid).apply { businessCard = BusinessCard(lines.first(), lines.drop(1).joinToString("\n")) }
    }

    /** A comment of a detail: its label ([text]) above the comment ([value]). */
    fun detailCommentWidget(value: String, text: String) = CommentWidget(-1L).apply {
        // The label and the value are joined with a newline into the one text argument of Comment;
        // every other argument stays null.
        comment = Comment(null, null, null, null, null, "$text\n$value", null, null)
    }

    fun ratingWidget(guid: String) = RatingWidget(guid)
}

/**
 * Padding from a config list: one value for all sides, or left, top, right, bottom.
 */
internal fun View.setPadding(insets: List<Int>) {
    // Four or more values map to left, top, right and bottom, and any extras are ignored. One to
    // three values use only the first for every side, so [4, 8] pads 4 on all sides. An empty list
    // leaves the padding unchanged.
    if (insets.size >= 4) setPadding(insets[0], insets[1], insets[2], insets[3])
    else insets.firstOrNull()?.let { setPadding(it, it, it, it) }
}

/**
 * Shows an "assets://" icon, or loads the picture at a path or web url.
 */
internal fun ImageView.setImageUrl(url: String?) {
    if (url?.startsWith("assets://") == true) {
        // loadImage compares the tag with its source when a background load finishes. Clearing it
        // here makes any pending load for this view drop its result instead of replacing the icon.
        tag = null
        setImageDrawable(Icon(url).drawable)
    } else {
        loadImage(url)
    }
}
