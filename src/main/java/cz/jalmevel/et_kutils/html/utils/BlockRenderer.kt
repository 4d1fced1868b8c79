/*
 * Builds list widgets from the parser's JSON blocks, one widget per block. Headings get a 20sp
 * size and the accessibility header flag, list items get a bullet prefix, links become whole-text
 * links, and every other type becomes plain text.
 */
package cz.jalmevel.et_kutils.html.utils

import android.widget.ImageView
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.json.JSONArray

/**
 * Widgety z JSON bloků (formát viz [cz.jalmevel.et_kutils.html.parser.HTMLParser]).
 */
object BlockRenderer {

    fun getWidgetsFromJson(json: String): List<MyDynamicWidget<*>> {
        val blocks = JSONArray(json)
        // mapNotNull drops img blocks that have no url; malformed JSON makes JSONArray or
        // getJSONObject throw.
        return (0 until blocks.length()).mapNotNull { i ->
            val block = blocks.getJSONObject(i)
            val text = block.optString("text")
            // A missing url key reads as "" and becomes null here, so plain blocks get no link.
            val url = block.optString("url").takeIf { it.isNotBlank() }
            // A link block with blank text shows its url as the text.
            when (block.optString("type")) {
                "img" -> url?.let {
                    ImageWidget().apply {
                        this.url = it
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                }
                "h" -> textWidget(text).apply {
                    textSizePx = DisplayUtils.spToPx(20f)
                    accessibilityIsHeader = true
                }
                "li" -> textWidget("•  $text")
                "a" -> textWidget(text.ifBlank { url ?: "" }).apply { this.url = url }
                else -> textWidget(text)
            }
        }
    }

    /**
     * BlockConfig is read at this moment, not at bind time.
     */
    private fun textWidget(text: String) = TextWidgetWithChromeTab().apply {
        this.text = text
        textColorRes = BlockConfig.textColor
        linespacingMultiplier = BlockConfig.lineSpacing
    }
}
