/*
 * Turns a chosen start date into a LiveData of items. DateFilteredItems maps the section model's
 * end-date LiveData through a DateRefresh that keeps the start date and the owner's item list, so
 * each new end date recomputes the result.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.experimental.map
import cz.jalmevel.et_kutils.toast
import java.util.Calendar

/** Maps the selected start date to the items refreshed on every change of the end date. */
internal class DateFilteredItems(
    private val model: NewEventsViewModel,
    val items: List<ItemFull>
) : (Calendar)->LiveData<List<ItemFull>> {
        override fun invoke(from: Calendar): LiveData<List<ItemFull>> =
            model.sectionVM.filterTo.map(DateRefresh(this, from))
    }

private class DateRefresh(
    private val owner: DateFilteredItems,
    private val from: Calendar
) : (Calendar)->List<ItemFull> {
        override fun invoke(to: Calendar): List<ItemFull> {
            appContext.toast("refreshing + $from -> $to")
            // Returns at most the first ten items, or fewer when the list is shorter: 4 items give
            // all 4.
            return owner.items.take(10)
        }
    }
