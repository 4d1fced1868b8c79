/*
 * Builds the noticeboard by merging three live lists from the shared view model (news, upcoming
 * events and favourite items) into one triple that PinpointShowDataObserver renders. showData
 * first reloads the favourite guids from CityguidePrefs into viewModel.itemsGuid. After that, a
 * change in any source republishes the triple with the latest value of all three, so a slot stays
 * null until its source has delivered.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.network.experimental.Tupple3

/**
 * Nástěnka: aktuality, nadcházející akce a oblíbené položky, vykreslí [PinpointShowDataObserver].
 */
class PinpointFragment : BaseDynamicWidgetFragmentV2() {

    /** Oblíbené položky z posledního načtení. */
    private val favorite = HashSet<ItemFull>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.noticeboard)
    }

    override fun showData() {
        // oblíbené se mohly změnit v detailu, načtou se znovu
        viewModel.itemsGuid.value = CityguidePrefs.getFavoriteItems().toList()
        val news = viewModel.pinpointMsg
        val events = viewModel.pinpointEvents
        val favorites = viewModel.itemsEager
        val data = MediatorLiveData<Tupple3<List<ItemFull>?, List<ItemFull>?, List<ItemFull>?>>()
        val update = { data.value = Tupple3(news.value, events.value, favorites.value) }
        data.addSource(news) { update() }
        data.addSource(events) { update() }
        data.addSource(favorites) {
            // The set is handed to the observer by reference, so it is refilled in place before
            // the triple is published and the observer sees the new favourites.
            favorite.clear()
            favorite.addAll(it)
            update()
        }
        data.observe(viewLifecycleOwner, PinpointShowDataObserver(this, favorite))
    }
}
