/*
 * Handles a click on a buy link of a detail. SchemeHandler parses the URL and hands it to
 * handleSpecials with the fragment's navigator. Any URL that handleSpecials does not handle opens
 * in a custom tab.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

class BuyUrlOpener(
    private val activity: FragmentActivity,
    private val url: String,
    private val attr: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    /**
     * The URL is parsed again on every click.
     */
    override fun onClick(it: View) {
        // Without a navigator nothing happens, not even the custom tab fallback.
        fragment.navigator?.let { nav ->
            val result = SchemeHandler.parseUrl(url)
            // A true result means handleSpecials acted on the URL and no custom tab is needed.
            val handled = SchemeHandler.handleSpecials(result, nav)
            // Only URLs that handleSpecials does not consume open in a custom tab tinted with the
            // section colour.
            if (!handled) {
                ChromeTabUtils.launch(url, fragment.sectionColor, activity)
            }
        }
    }
}
