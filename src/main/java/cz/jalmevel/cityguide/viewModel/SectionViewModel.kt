package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.ListItemMediatorLiveData
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.et_kutils.network.experimental.switchMap
import java.util.Calendar

class SectionViewModel : ViewModel(){

    /**Selected Section*/
    val sectionGuid by lazy { MutableLiveData<Long>()}

    /**Sections of the selected Section*/
    val sections: LiveData<List<SectionFull>> by lazy {
        // A new guid drops the previous request. An empty result maps to absentLiveData, so
        // sections does not emit empty lists.
        Transformations.switchMap(sectionGuid) { SectionRequest(it.simpleFilter())
                .getExpEag().switchMap { if (it.isEmpty()) absentLiveData() else it.asLiveData() }}
    }

    /**All Sections*/
    val sectionsLoaded: MutableLiveData<List<SectionFull>> = MutableLiveData()

    /**Filter Tree built from the Sections*/
    val filterTree: LiveData<ItemFilterTreeX> by lazy {
        // Rebuilt each time sections emits.
        Transformations.switchMap(sections, FilterTreeMapper)
    }

    /**Selected Filters, List of selected child sections*/
    val filterPrefs by lazy { MutableLiveData<FilterPrefs>() }

    /**All Filters of selected sections*/
    val filterOptions by lazy { MutableLiveData<MutableList<Option>>() }

    /**Has Selected Calendar */
    val filterFromTo by lazy { MutableLiveData<Boolean>() }

    /**Filter From; starts as null (no bound) so observers of both ends get a first value*/
    val filterFrom by lazy { MutableLiveData<Calendar>(null) }

    /**Filter To; null is no bound*/
    val filterTo by lazy { MutableLiveData<Calendar>(null) }

    /**ParentSections to Load*/
    val limitedSectionGuids by lazy { MutableLiveData<List<Long>>() }

    /**SearchText*/
    val searchText = MutableLiveData<String>()

    /**SortType*/
    val sortType = MutableLiveData<Int>()

    /**
     * Cached on the first call to filteredSecEag.
     */
    private var filteredStaff: LiveData<List<SectionFull>>? = null
    /**
     * Later calls return the cached LiveData and ignore their controls and sections arguments.
     */
    fun filteredSecEag(controls: Set<ControlType>, sections: LiveData<List<SectionFull>>): LiveData<List<SectionFull>> {

        if (filteredStaff == null) {
            // Sources for controls that are not requested are passed as null. sortType is always
            // passed, and FROM_TO_FILTER enables both date ends.
            filteredStaff = ListItemMediatorLiveData(sections,
                    if (controls.contains(ControlType.FILTER)) filterPrefs else null,
                    if (controls.contains(ControlType.SEARCH)) searchText else null,
                    if (controls.contains(ControlType.FROM_TO_FILTER)) filterFrom else null,
                    if (controls.contains(ControlType.FROM_TO_FILTER)) filterTo else null,
                    if (controls.contains(ControlType.HEADER_SELECT)) limitedSectionGuids else null,
                    sortType,
                    if (controls.contains(ControlType.FILTER)) filterTree else null
            ).getFiltered()
        }
        return filteredStaff!!
    }

}
