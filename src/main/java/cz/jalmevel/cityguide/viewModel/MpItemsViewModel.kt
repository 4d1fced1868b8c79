/*
 * Turns a slug or a custom url into marketplace data. Either input switches the one shared
 * response to a new repository fetch, and loading, error, the configs and the item list all derive
 * from that response. Data keeps the last response that carried data, so a later loading or failed
 * state leaves the configs and items in place. The filtered list is recomputed whenever the data
 * or the query changes.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

/** The marketplace list of a slug (or of a custom url), fetched anew on every post, filtered by [query]. */
class MpItemsViewModel : ViewModel() {
    val slugname = MutableLiveData<String>()
    val customUrl = MutableLiveData<String>()

    /**
     * Whichever input was posted last wins, because switchMap stops following the earlier fetch.
     */
    private val response: LiveData<Resource<MPItemsResponse>> = Transformations.switchMap(
        MediatorLiveData<LiveData<Resource<MPItemsResponse>>>().apply {
            addSource(slugname) { value = MPItemsRepository.fetchMpItems(it) }
            addSource(customUrl) { value = MPItemsRepository.fetchMpItemsCustomUrl(it) }
        }
    ) { it }

    val loading: LiveData<Boolean> = Transformations.map(response) { it.status == Status.LOADING }

    /** Emits the failed response. */
    val error: LiveData<Resource<MPItemsResponse>> = MediatorLiveData<Resource<MPItemsResponse>>().apply {
        // Other states are skipped, so error keeps the last failure even after a later success.
        addSource(response) { if (it.status == Status.ERROR) value = it }
    }

    private val data = MediatorLiveData<MPItemsResponse>().apply {
        addSource(response) { r -> r.data?.let { value = it } }
    }
    val basicConf: LiveData<BasicConf?> = Transformations.map(data) { it.basicConf }
    val filterConf: LiveData<FilterConf?> = Transformations.map(data) { it.filterConf }

    /** Text the items are filtered by (title or text contains it, any case); blank keeps all. */
    val query = MutableLiveData<String>()

    val filteredItems: LiveData<List<MPItem>?> = MediatorLiveData<List<MPItem>?>().apply {
        // One function serves both sources, so a query typed before data arrives still applies
        // once it does. With no data the list is null.
        val update = { _: Any? ->
            val q = query.value.orEmpty().trim()
            value = data.value?.items?.filter {
                // Example: " Bar " trims to "Bar" and keeps an item titled "Wine bar".
                q.isEmpty() || it.title.orEmpty().contains(q, true) || it.text.orEmpty().contains(q, true)
            }
        }
        addSource(data, update)
        addSource(query, update)
    }
}

/** The comments of the marketplace item [itemId]. */
class MpItemViewModel : ViewModel() {
    val itemId = MutableLiveData<Long?>()

    /**
     * A null id gives an absent LiveData. Otherwise only the resource's data is passed on and its
     * status is dropped.
     */
    val comments: LiveData<MpCommentsRes?> = Transformations.switchMap(itemId) { id ->
        if (id == null) absentLiveData()
        else Transformations.map(MPItemsRepository.fetchComments(id)) { it.data }
    }
}

/** Builds the view model with [creator]. */
class BaseViewModelFactory<T : ViewModel>(private val creator: () -> T) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so a creator building another type than the one requested fails only
     * where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM
}
