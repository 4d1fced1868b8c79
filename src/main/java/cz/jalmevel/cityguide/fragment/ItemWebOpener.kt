/*
 * A click listener for a detail's web button that opens a fixed URL in a custom tab tinted with
 * the detail fragment's section colour.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

/**
 * Each instance is bound to one url, fixed at construction; the activity is what the custom tab
 * launches from.
 */
class ItemWebOpener(
    private val activity: FragmentActivity,
    private val button: BasicButtonWidget,
    private val url: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Opens the URL unchanged in a custom tab with the section colour; no special schemes are
        // checked first, unlike BuyUrlOpener.
        ChromeTabUtils.launch(url, fragment.sectionColor, activity)
    }
}
