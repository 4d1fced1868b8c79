/*
 * Shows one section as a single formatted page. The first item stored for the section is rendered
 * as a list of widgets. newInstance places the SectionBrief in the fragment arguments. showData
 * queries the items by section.guid and pushes the resulting model to the adapter of w.
 * prepareNavigation sets up the toolbar with a back button for this screen.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PureBlockFragment : SectionWidgetFragment(false) {
    companion object {
        fun newInstance(swc: SectionBrief) = PureBlockFragment().apply {
            arguments = Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", swc)
            }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // The toolbar call tolerates another host through as?, but handleBottomNavigation is
        // reached through a direct cast, so this method requires a MainActivity host.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        // observeOnce receives the LiveData query for this section's items; each run of the
        // observer builds a fresh model rather than appending to the shown one.
        observeOnce(
            App.database.itemDao().loadBySectionGuid(section.guid),
            object : Observer<List<ItemFull>> {
                override fun onChanged(list: List<ItemFull>) {
                    val model = MyDynamicWidgetListModel()
                    // Only the first item is rendered; any further items of the section are
                    // ignored.
                    val item = list.firstOrNull()
                    if (item != null) {
                        val json = item.textBlocks
                        val html = item.textHtml
                        // Content is chosen in order: textBlocks JSON first, then textHtml
                        // converted by HTMLParser into the same JSON form, then a
                        // no-formatted-text message. isNullOrBlank treats whitespace-only text as
                        // missing, so blank textBlocks falls through to the HTML.
                        if (!json.isNullOrBlank()) {
                            val widgets = BlockRenderer.getWidgetsFromJson(json)
                            model.addAll(widgets)
                        } else if (!html.isNullOrBlank()) {
                            val htmlJson = HTMLParser().parseToString(html)
                            val widgets = BlockRenderer.getWidgetsFromJson(htmlJson)
                            model.addAll(widgets)
                        } else {
                            model.add(W.baseTextWidget(appContext.getString(R.string.no_formatted_text)))
                        }
                    } else {
                        // An empty result list shows the no-data message instead.
                        model.add(W.baseTextWidget(appContext.getString(R.string.no_data)))
                    }
                    w.adapter?.updateData(model)
                }
            }
        )
    }
}
