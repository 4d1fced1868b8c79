/*
 * Shows a list of items passed in the arguments under a title, turned into list widgets by
 * ListItemResolver with this fragment's navigator. For event lists it first keeps only items that
 * ItemUtils finds relevant dates for and sorts them with DatesComparator. An empty result shows a
 * no-items text.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Seznam předaných položek pod nadpisem; akce ([IS_EVENT]) jen s nadcházejícími termíny, podle data.
 */
class ItemListFragment : BaseDynamicWidgetFragmentV2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = arguments?.getString(TITLE).orEmpty()
    }

    override fun showData() {
        // The list is read back from the arguments on every call; a missing or wrongly typed value
        // gives an empty list.
        @Suppress("UNCHECKED_CAST")
        var items = arguments?.getSerializable(LIST) as? List<ItemFull> ?: emptyList()
        if (arguments?.getBoolean(IS_EVENT) == true) {
            items = items.filter { ItemUtils.getRelevantDates(it.dates).isNotEmpty() }.sortedWith(DatesComparator)
        }
        val model = MyDynamicWidgetListModel()
        model.addAll(ListItemResolver.resolve(items.map { ListItem(it, null) }, navigator, activity))
        // Checked after filtering, so an event list whose items all lack relevant dates also shows
        // the text.
        if (items.isEmpty()) model.add(W.baseTextWidget(getString(R.string.no_items_found)))
        w.adapter?.updateData(model)
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val LIST = "LIST"
        private const val IS_EVENT = "IS_EVENT"

        fun newInstance(title: String, list: List<ItemFull>, isEvent: Boolean = false) = ItemListFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                // Copied into an ArrayList, which is Serializable, so any List can go into the
                // Bundle.
                putSerializable(LIST, ArrayList(list))
                putBoolean(IS_EVENT, isEvent)
            }
        }
    }
}
