/*
 * Shows HTML typed into a field as the app's text blocks. The button rebuilds the list, which
 * parses the current text with HTMLParser and shows what BlockRenderer makes of it.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Ladění textových bloků: zadané HTML a bloky, které z něj udělají [HTMLParser] a [BlockRenderer].
 */
class DebugHtmlFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Lazy, so the same field, with its text, survives every rebuild.
     */
    private val htmlEdit by lazy { W.getEditTextWidget(getString(R.string.html), "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.html)
    }

    override fun showData() {
        val html = htmlEdit.textValue
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(htmlEdit)
            add(formButton(getString(R.string.show_blocks), sectionColor) { showData() })
            // Blank text shows only the field and the button.
            if (html.isNotBlank()) addAll(BlockRenderer.getWidgetsFromJson(HTMLParser().parseToString(html)))
        })
    }
}
