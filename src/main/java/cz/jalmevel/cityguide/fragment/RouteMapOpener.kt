/*
 * Click handler that opens a map for a route from a detail screen, passing the route path's string
 * value and the points of interest to draw with it.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

class RouteMapOpener(
    private val path: StringPath,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    /**
     * Only the list class is checked at runtime, not the element type, hence the suppressed
     * unchecked warning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(it: View) {
        // Untitled items get the route string as map title.
        val mapTitle = item.title ?: appContext.getString(R.string.route)
        // poiItems reaches showMap only when it is an ArrayList; any other List, or null, passes
        // null.
        fragment.showMap(mapTitle, path.value, (poiItems as? ArrayList<ItemFull>))
    }
}
