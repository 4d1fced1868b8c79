/*
 * Helpers that wrap database loads and plain values in LiveData for the view models.
 * SectionRequest loads a section with its children and puts the requested one first. The other
 * helpers give a LiveData from AbsentLiveData, a LiveData already holding a list, and the items of
 * a guid list.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.et_kutils.network.util.AbsentLiveData

/** Selects a section by [guid]. */
class SectionFilter(val guid: Long)

fun Long.simpleFilter() = SectionFilter(this)

class SectionRequest(private val filter: SectionFilter) {
    /**
     * The section (first: its filter tree and used tags are read from the first one) with its
     * children, expanded through header sections, items loaded eagerly.
     */
    fun getExpEag(): LiveData<List<SectionFull>> =
        Transformations.map(App.database.sectionDao().loadFullByQuery(QueryHelper.getSectionsForSection(filter.guid))) { list ->
            list.sortedByDescending { it.guid == filter.guid }
        }
}

fun <T> absentLiveData(): LiveData<T> = AbsentLiveData.create()

/** The list as a LiveData holding it. */
fun <T> List<T>.asLiveData(): LiveData<List<T>> = MutableLiveData(this)

fun List<Long>.loadItemsOfGuidsExpEag(): LiveData<List<ItemFull>> = App.database.itemDao().loadByGuids(this)
