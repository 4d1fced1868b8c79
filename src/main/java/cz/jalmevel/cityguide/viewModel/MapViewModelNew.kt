package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.fragment.refresIconDelegate
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.QueryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.URL

/** Keys of [MapViewModelNew.filtredItems]. */
const val ITEMS_MHD = "mhd"
const val ITEMS_OTHER = "other"
const val ITEMS_PARKING = "parking"

/**
 * The items of the section map: the section's and the given guids' items from the database, and
 * the items the MHD, parking, closure and custom urls return (a JSON array of items), fetched
 * anew on every post of the url.
 */
class MapViewModelNew : ViewModel() {
    val sectionGuid = MutableLiveData<Long>()
    val itemGuids = MutableLiveData<ArrayList<Long>>()
    val gpxPath = MutableLiveData<String>()
    val mhdUrl = MutableLiveData<String>()
    val closureUrl = MutableLiveData<String>()
    val customUrl = MutableLiveData<String>()
    val parkingUrl = MutableLiveData<String>()

    /** Spins the refresh icon while a url is fetched. */
    var refreshIconDelegate: refresIconDelegate? = null

    private val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { guid ->
        if (guid <= 0) absentLiveData() else App.database.sectionDao().loadFullByQuery(QueryHelper.getSectionsForSection(guid))
    }

    /** The section's filter tree (only when the section has a filter control); it filters the section's items. */
    val filters: LiveData<ItemFilterTreeX> = Transformations.switchMap(sections, FilterTreeMapper)

    private val sectionItems: LiveData<List<Item>> = Transformations.map(sections) { sections ->
        sections.flatMap { it.items }
    }
    private val guidItems: LiveData<List<Item>> = Transformations.switchMap(itemGuids) { guids ->
        Transformations.map(App.database.itemDao().loadByGuids(guids)) { it }
    }
    private val mhdItems = fetched(mhdUrl)
    private val closureItems = fetched(closureUrl)
    private val customItems = fetched(customUrl)
    val parkingItems: LiveData<List<Item>> = fetched(parkingUrl)

    val filtredItems: LiveData<Map<String, List<Item>>> = MediatorLiveData<Map<String, List<Item>>>().apply {
        val others = listOf(guidItems, closureItems, customItems)
        (others + sectionItems + filters + mhdItems + parkingItems).forEach { source ->
            addSource(source) {
                val tree = filters.value?.takeUnless { it.noFiltered() }
                val shown = sectionItems.value.orEmpty().filter { tree?.shouldShow(it as ItemFull) ?: true }
                value = mapOf(
                    ITEMS_OTHER to shown + others.flatMap { it.value ?: listOf() },
                    ITEMS_MHD to (mhdItems.value ?: listOf()),
                    ITEMS_PARKING to (parkingItems.value ?: listOf())
                )
            }
        }
    }

    private fun fetched(url: LiveData<String>): LiveData<List<Item>> = MediatorLiveData<List<Item>>().apply {
        addSource(url) { address ->
            refreshIconDelegate?.startAnimation()
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    postValue(Gson().fromJson(URL(address).readText(), Array<ItemFull>::class.java).toList())
                } catch (e: Exception) {
                    Timber.e(e, "Map items failed: %s", address)
                }
                launch(Dispatchers.Main) { refreshIconDelegate?.stopAnimation() }
            }
        }
    }
}
