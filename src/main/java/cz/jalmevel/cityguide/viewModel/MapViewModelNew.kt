/*
 * Combines the section, guid and url inputs into one map of item groups for the map screen.
 * Posting a section guid or guid list starts a database query, and posting a url starts a network
 * fetch. Every result reruns one merge that rebuilds all groups from the latest values. Section
 * items pass the filter tree and guid items are added unfiltered. Parking items are then split out
 * and get the free spots of the latest parking answer, while url answers are added as they arrive.
 * The refresh icon only animates if its delegate is set before a url is posted.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.constant.AttributeType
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
 * The items of the section map: the section's (filtered) and the given guids' items from the
 * database, and the items the MHD, closure and custom urls return (a JSON array of items),
 * fetched anew on every post of the url; only the answer to the latest post is shown. Items
 * with a PARKING attribute go to [ITEMS_PARKING]; the parking url answers their free spots
 * ("free/total") under their guids.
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

    /** Without a section (guid 0) it never emits, so the map waits for the items it was given. */
    private val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { guid ->
        if (guid <= 0) MutableLiveData() else App.database.sectionDao().loadFullByQuery(QueryHelper.getSectionsForSection(guid))
    }

    /** The section's filter tree (only when the section has a filter control); it filters the section's items. */
    val filters: LiveData<ItemFilterTreeX> = Transformations.switchMap(sections, FilterTreeMapper)

    /**
     * Flattens all loaded sections into one list before the filter tree is applied.
     */
    private val sectionItems: LiveData<List<ItemFull>> = Transformations.map(sections) { sections ->
        sections.flatMap { it.items }
    }
    /**
     * Each new guid list switches to a new query, and answers of the earlier query stop arriving.
     */
    private val guidItems: LiveData<List<ItemFull>> = Transformations.switchMap(itemGuids) { guids ->
        App.database.itemDao().loadByGuids(guids)
    }
    /**
     * Every url has its own fetcher and request counter, so a stale answer is dropped per url and
     * never holds back the other urls.
     */
    private val mhdItems = fetched(mhdUrl)
    private val closureItems = fetched(closureUrl)
    private val customItems = fetched(customUrl)
    /**
     * Only the PARKING_FREE_SPOTS attributes of these items are used, matched to shown items by
     * guid.
     */
    private val parkingSpots = fetched(parkingUrl)

    /** The shown items that have a PARKING attribute, with the free spots of the latest parking answer. */
    val parkingItems = MutableLiveData<List<Item>>()

    val filtredItems: LiveData<Map<String, List<Item>>> = MediatorLiveData<Map<String, List<Item>>>().apply {
        // Any source emitting reruns the whole merge. Sources with no value yet count as empty, so
        // the map shows as soon as one source emits.
        listOf(sectionItems, guidItems, filters, mhdItems, closureItems, customItems, parkingSpots).forEach { source ->
            addSource(source) {
                // A tree that filters nothing is treated as no tree, so every section item passes.
                val tree = filters.value?.takeUnless { it.noFiltered() }
                // Example: 3 section items of which the tree hides 1, plus 2 guid items, give 4
                // items. If 1 of them has a PARKING attribute, parking holds 1 and other holds 3.
                val (parking, other) = (sectionItems.value.orEmpty().filter { tree?.shouldShow(it) ?: true } + guidItems.value.orEmpty())
                    .partition { item -> item.attributes.any { it.type == AttributeType.PARKING.value } }
                // The item objects themselves are changed. Items with no matching answer keep
                // whatever free-spot attributes they already had.
                parking.forEach { item ->
                    parkingSpots.value?.find { it.guid == item.guid }?.let { answer ->
                        item.attributes = item.attributes.filter { it.type != AttributeType.PARKING_FREE_SPOTS.value } +
                            answer.attributes.filter { it.type == AttributeType.PARKING_FREE_SPOTS.value }
                    }
                }
                // Set before value, so observers of the map read parkingItems that match it.
                parkingItems.value = parking
                value = mapOf(
                    ITEMS_OTHER to other + closureItems.value.orEmpty() + customItems.value.orEmpty(),
                    ITEMS_MHD to mhdItems.value.orEmpty(),
                    ITEMS_PARKING to parking
                )
            }
        }
    }

    private fun fetched(url: LiveData<String>): LiveData<List<ItemFull>> = MediatorLiveData<List<ItemFull>>().apply {
        // Counter shared by all fetches of this url, read and written on the main thread only.
        var latest = 0
        addSource(url) { address ->
            val request = ++latest
            refreshIconDelegate?.startAnimation()
            GlobalScope.launch(Dispatchers.IO) {
                val items = try {
                    // A failed request or unparsable body gives null, and the items shown before
                    // stay.
                    Gson().fromJson(URL(address).readText(), Array<ItemFull>::class.java).toList()
                } catch (e: Exception) {
                    Timber.e(e, "Map items failed: %s", address)
                    null
                }
                launch(Dispatchers.Main) {
                    // Failed and stale answers leave the value unchanged, but the icon is stopped
                    // after every request, so overlapping fetches stop it when the first one ends.
                    if (items != null && request == latest) value = items
                    refreshIconDelegate?.stopAnimation()
                }
            }
        }
    }
}
