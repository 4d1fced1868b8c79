/*
 * Click handler that opens the detail screen of one point of interest through the detail
 * fragment's navigator. It passes the fragment's section colour along, so the opened detail uses
 * the same colour.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

class PoiDetailOpener(
    private val poi: ItemFull,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Navigation is skipped once the fragment has no activity or no navigator.
        if (fragment.activity != null) {
            fragment.navigator?.navigateToDetail(poi, sectionColor = fragment.sectionColor)
        }
    }
}
