/*
 * Holds the LiveData streams that the guide's screens observe, most of them created lazily on
 * first access so that a screen pays only for the streams it reads. Guid-style triggers feed
 * Transformations.switchMap, which queries the Room DAOs reached through App.database and swaps to
 * a new query whenever the trigger changes. Search text, sort type, the filter sources and the
 * section list are combined into one filtered list, which is built once and then cached. The
 * booking details are read from CityguidePrefs at first access.
 */
package cz.jalmevel.cityguide.viewModel

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemMediatorLiveData
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.fragment.Booking
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.network.util.AbsentLiveData


class CityguideViewModel : ViewModel() {
    val sectionGuid by lazy { createSectionGuid() }
    val sectionsEager by lazy {
        // When sectionGuid changes, the previous query is dropped and a new one is chosen: a null
        // guid gives AbsentLiveData instead of a query, API 21 and above loads through a query
        // built by QueryHelper, and older devices use loadFullPre21.
        Transformations.switchMap(sectionGuid) { sectionGuid ->
            if (sectionGuid == null)
                AbsentLiveData.create()
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                App.database.sectionDao().loadFullByQuery(QueryHelper.getSectionsForSection(sectionGuid))
            else
                App.database.sectionDao().loadFullPre21(sectionGuid)
        }
    }
    val itemGuid by lazy { createItemGuid() }
    val itemEager by lazy{ Transformations.switchMap(itemGuid, itemEagerMapper) }
    val itemsGuid by lazy { createItemsGuid () }
    /**
     * Works the same way as sectionsEager: a null guid list skips the database and returns
     * AbsentLiveData.
     */
    val itemsEager by lazy{ Transformations.switchMap(itemsGuid) {itemsGuid ->
        if (itemsGuid == null)
            AbsentLiveData.create()
        else
            App.database.itemDao().loadByGuids(itemsGuid)
      } }
    val sectionsDashboard by lazy { createSectionsDashboard() }
    val sectionsTabbar by lazy { createSectionsTabbar() }
    val sectionsActionBar by lazy { createSectionsActionBar() }
    val controlsRootActionBar by lazy { createControlsRootActionBar() }
    @Deprecated("urcite jde lip")
    val pinpointMsg by lazy { createPinpointMsg() }
    @Deprecated("urcite jde lip")
    val pinpointEvents by lazy { createPinpointEvents() }
    val dashboardEvents by lazy { createDashboardEvents() }
    val filterPrefs by lazy {createFilterPrefs() }
    val filterOptions by lazy{ createFilterOptions() }
    val filterFromTo by lazy { createFilterFromTo() }
    val filterFrom by lazy { createFilterFrom() }
    val filterTo by lazy { createFilterTo() }
    val limitedSectionGuids by lazy { createLimitedSectionGuids() }
    val styleFilterPrefs by lazy {createStyleFilterPrefs() }
    val styleFilterOptions by lazy{ createStyleFilterOptions() }
    val dateFilterPrefs by lazy{ createDateFilterPrefs()}
    val dateFilterOptions by lazy{ createDateFilterOptions() }

    /**
     * These are written directly by the views; searchListItems and the filtered section list both
     * react to each new value.
     */
    val searchText = MutableLiveData<String>()
    val sortType = MutableLiveData<Int>()
    val searchListItems by lazy { Transformations.switchMap(searchText, searchListItemsMapper) }

    /**
     * Caches the result of filteredSecEag, so the filtered list is built only once per view model.
     */
    var filteredStaff: LiveData<List<SectionFull>>? = null
    var newCountMap: HashMap<Long, Int>? = null

    /**
     * Only the first call's controls take effect; a later call with a different set still returns
     * the cached list. A source is passed as null when its control is missing, for example
     * searchText without SEARCH. sortType is always passed.
     */
    fun filteredSecEag(controls:Set<ControlType>): LiveData<List<SectionFull>>? {
        if (filteredStaff == null) {
            val ldata = ListItemMediatorLiveData(sectionsEager,
                    filterPrefs.takeIf{controls.contains(ControlType.FILTER)},
                    searchText.takeIf{controls.contains(ControlType.SEARCH)},
                    filterFrom.takeIf{controls.contains(ControlType.FROM_TO_FILTER)},
                    filterTo.takeIf{controls.contains(ControlType.FROM_TO_FILTER)},
                    limitedSectionGuids.takeIf{controls.contains(ControlType.HEADER_SELECT)},
                    sortType)
            filteredStaff = ldata.getFiltered()
        }
        return filteredStaff
    }

    /**
     * The first read of this property also creates searchListItems, because adding it as a source
     * forces the lazy value.
     */
    val mediatorLiveData by lazy { MediatorLiveData<MutableList<ListItem>>().apply{
        addSource (searchListItems, mediatorObserver(this))
    } }

    val itemPoisUrls by lazy { createItemPoisUrls() }
    val itemPois by lazy { Transformations.switchMap(itemPoisUrls, itemPoisMapper) }
    val newMsgCount by lazy { createNewMsgCount() }

    val section2Guid by lazy { createSection2Guid() }
    val sections2: LiveData<MutableList<SectionFull>> by lazy { Transformations.switchMap(section2Guid, sections2Mapper) }

    /**
     * The name joins firstname and surname, with a space only when both are non-blank. For
     * example, firstname "A" with a blank surname gives "A", and "A" with "B" gives "A B". Missing
     * fields become "". The values are read once, so later changes to the stored user info do not
     * reach this object.
     */
    val booking by lazy { Booking( ((CityguidePrefs.getUserInfo()?.firstname ?: "") +
                                            (if (CityguidePrefs.getUserInfo()?.firstname.isNullOrBlank() || CityguidePrefs.getUserInfo()?.surname.isNullOrBlank()) "" else " " ) +
                                        (CityguidePrefs.getUserInfo()?.surname ?: "")),
                                    (CityguidePrefs.getUserInfo()?.email ?: ""),
                                    (CityguidePrefs.getUserInfo()?.phone ?: ""))
                          }
    var newDefect: Defect = Defect()
}
