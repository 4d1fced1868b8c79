package cz.jalmevel.cityguide.viewModel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar

// Sources and mappers behind the lazy properties of CityguideViewModel. Inputs are
// MutableLiveData the screens post to; the rest read the database.

/** The section whose sections [CityguideViewModel.sectionsEager] loads; null loads nothing. */
internal fun CityguideViewModel.createSectionGuid() = MutableLiveData<Long?>()

internal fun CityguideViewModel.createItemGuid() = MutableLiveData<Long>()

/** The item of a guid, null while it is not in the database. */
internal val CityguideViewModel.itemEagerMapper: Function<Long, LiveData<ItemFull?>>
    get() = Function { guid -> Transformations.map(App.database.itemDao().loadByGuids(listOf(guid))) { it.firstOrNull() } }

internal fun CityguideViewModel.createItemsGuid() = MutableLiveData<List<Long>?>()

/** The dashboard tiles, i.e. the DASHBOARD sections and the children of their headers. */
internal fun CityguideViewModel.createSectionsDashboard(): LiveData<List<SectionFull>> =
    App.database.sectionDao().loadFullByQuery(QueryHelper.getDashboardSections())

internal fun CityguideViewModel.createSectionsTabbar() = App.database.sectionDao().loadFullByType(SectionType.TABBAR.value)

internal fun CityguideViewModel.createSectionsActionBar() = MutableLiveData<List<SectionFull>>()

internal fun CityguideViewModel.createControlsRootActionBar() = MutableLiveData<List<ControlFull>>()

/** News: the released items, newest first. */
internal fun CityguideViewModel.createPinpointMsg(): LiveData<List<ItemFull>> = App.database.itemDao().loadReleased()

/** The items of the events section (url "cityguide://events"), read once; empty without it. */
internal fun CityguideViewModel.createPinpointEvents(): LiveData<List<ItemFull>> =
    MutableLiveData<List<ItemFull>>().also { events ->
        GlobalScope.launch(Dispatchers.IO) {
            events.postValue(App.database.sectionDao().loadFullByUrl("cityguide://events")?.items ?: listOf())
        }
    }

internal fun CityguideViewModel.createDashboardEvents() = createPinpointEvents()

internal fun CityguideViewModel.createFilterPrefs() = MutableLiveData<FilterPrefs>()

internal fun CityguideViewModel.createFilterOptions() = MutableLiveData<MutableList<Option>>()

internal fun CityguideViewModel.createFilterFromTo() = MutableLiveData<Boolean>()

internal fun CityguideViewModel.createFilterFrom() = MutableLiveData<Calendar>()

internal fun CityguideViewModel.createFilterTo() = MutableLiveData<Calendar>()

internal fun CityguideViewModel.createLimitedSectionGuids() = MutableLiveData<List<Long>>()

internal fun CityguideViewModel.createStyleFilterPrefs() = MutableLiveData<FilterPrefs>()

internal fun CityguideViewModel.createStyleFilterOptions() = MutableLiveData<MutableList<Option>>()

internal fun CityguideViewModel.createDateFilterPrefs() = MutableLiveData<FilterPrefs>()

internal fun CityguideViewModel.createDateFilterOptions() = MutableLiveData<MutableList<Option>>()

/** The items matching a search text as list rows; a blank text matches nothing. */
internal val CityguideViewModel.searchListItemsMapper: Function<String, LiveData<MutableList<ListItem>>>
    get() = Function { text ->
        if (text.isBlank()) MutableLiveData<MutableList<ListItem>>(mutableListOf())
        else Transformations.map(App.database.itemDao().search(text.trim())) { items -> items.map { ListItem(it, null) }.toMutableList() }
    }

/** Passes every emission on to [m]. */
internal fun CityguideViewModel.mediatorObserver(m: MediatorLiveData<MutableList<ListItem>>) =
    Observer<MutableList<ListItem>> { m.value = it }

/** The urls listed by an item's POIS attribute. */
internal fun CityguideViewModel.createItemPoisUrls() = MutableLiveData<List<String>>()

/** The items with those urls. */
internal val CityguideViewModel.itemPoisMapper: Function<List<String>, LiveData<List<ItemFull>>>
    get() = Function { urls -> App.database.itemDao().loadByUrls(urls) }

/** The new-messages count stored by [cz.jalmevel.cityguide.utils.MessagesWorker], as read on first use. */
internal fun CityguideViewModel.createNewMsgCount(): LiveData<Int> = MutableLiveData(CityguidePrefs.getNewMessagesCount())

internal fun CityguideViewModel.createSection2Guid() = MutableLiveData<Long>()

/** The section of a guid with its children, like [CityguideViewModel.sectionsEager]. */
internal val CityguideViewModel.sections2Mapper: Function<Long, LiveData<MutableList<SectionFull>>>
    get() = Function { guid ->
        Transformations.map(App.database.sectionDao().loadFullByQuery(QueryHelper.getSectionsForSection(guid))) { it.toMutableList() }
    }
