/*
 * Search screen. Typing in the search widget writes viewModel.searchText, and each emission of
 * viewModel.mediatorLiveData rebuilds the list as search field, separator and resolved items,
 * which is then diffed into the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Hledání ve všech položkách: pole hledání a pod ním nalezené položky.
 */
class SearchListFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Both widgets are lazy singletons, so every rebuild puts the same objects at the top of the
     * model.
     */
    private val searchWidget by lazy { W.searchWidget({ viewModel.searchText.value = it }, sectionColor) }
    private val separator by lazy { W.separatorWidget().apply { marginLeftPx = 0; marginRightPx = 0 } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.search)
    }

    override fun showData() {
        // The first pass shows only the search field and separator until the live data emits.
        val model = MyDynamicWidgetListModel().apply { add(searchWidget); add(separator) }
        w.adapter?.updateData(model)
        viewModel.mediatorLiveData.observe(viewLifecycleOwner) { list ->
            model.clear()
            model.add(searchWidget)
            model.add(separator)
            model.addAll(ListItemResolver.resolve(list, navigator, activity))
            // The not-found line appears only for a non-blank query with no hits, so an empty list
            // before typing shows just the field.
            if (list.isEmpty() && !viewModel.searchText.value.isNullOrBlank()) {
                model.add(W.baseTextWidget(getString(R.string.no_items_found)))
            }
            w.adapter?.updateDataUsingDiff(model)
        }
    }
}
