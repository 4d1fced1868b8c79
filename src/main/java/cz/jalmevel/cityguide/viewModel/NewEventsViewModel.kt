/*
 * Loads items for the GUIDs posted to itemsGuids, then switches each loaded list into a stream
 * that follows the section model's start and end dates through DateFilteredItems. sectionVM must
 * be assigned before itemsFiltered emits, or the lateinit read throws.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.network.experimental.map
import cz.jalmevel.et_kutils.network.experimental.switchMap
import java.util.TreeMap

class NewEventsViewModel : ViewModel() {

    lateinit var sectionVM: SectionViewModel

    val itemsGuids by lazy {MutableLiveData<List<Long>>()}

    val items: LiveData<List<ItemFull>> by lazy {
        Transformations.switchMap(itemsGuids,
                            Function { guids ->
                                guids.loadItemsOfGuidsExpEag()
                            }
        )
    }

    val itemsFiltered by lazy {
        items.switchMap { itemList ->
            sectionVM.filterFrom.map(DateFilteredItems(this,itemList))
        }
    }

    /**
     * Starts with an empty TreeMap so readers always find a value, and its keys stay sorted.
     */
    val filters by lazy {
        MutableLiveData<TreeMap<String, Set<String>>>().apply { value = TreeMap() }
    }
}
