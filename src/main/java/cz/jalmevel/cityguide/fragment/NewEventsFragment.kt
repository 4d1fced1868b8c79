/*
 * Shows a section's events as a widget list, in one of two modes chosen in showData by whether the
 * arguments hold a list of item guids. With guids, items are posted to newEventsViewModel and
 * filtered by the from/to bounds of sectionViewModel. Without guids, the section's items are
 * combined with saved tag filters to build sliders, filter rows, an add-filter button and
 * day-grouped lists. Both modes clear and refill the single `model` and push it to `w.adapter`.
 * Tapping a slider or filter row calls showEventsSimple, which opens a new instance of this
 * fragment in guid mode.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import org.joda.time.LocalDateTime
import java.util.Date
import java.util.TreeMap

open class NewEventsFragment: SectionWidgetFragment() {

    companion object {
        /**
         * Only the section is stored, so showData later takes the section mode.
         */
        fun newInstance(section: SectionBrief) = NewEventsFragment().apply {
            arguments = Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", section)
            }
        }

        /**
         * Stores the section and the guid of each of its items; the presence of that guid list is
         * what sends showData into guid mode.
         */
        fun newInstanceWithSectionFromMemory(sectionFullFromMemory: SectionFull) = NewEventsFragment().apply {
            arguments = Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", sectionFullFromMemory)
                putSerializable(BUNDLE_ITEMS_FROM_MEMORY, arrayListOf<Long>().apply {
                    sectionFullFromMemory.items.forEach {
                        add(it.guid)
                    }
                })
            }
        }

        const val BUNDLE_ITEMS_FROM_MEMORY = "BUNDLE_ITEMS_FROM_MEMORY"
    }

    /**
     * Scoped to this fragment and created on first access.
     */
    internal val sectionViewModel: SectionViewModel by lazy {
        ViewModelProviders.of(this).get(SectionViewModel::class.java)
    }

    /**
     * Accessing this first also creates sectionViewModel, because the apply block reads it and
     * assigns it as sectionVM.
     */
    internal val newEventsViewModel: NewEventsViewModel by lazy {
        ViewModelProviders.of(this).get(NewEventsViewModel::class.java).apply {
            sectionVM = sectionViewModel
        }
    }

    /**
     * One model serves both modes; it is cleared before each rebuild and its size is the guard in
     * showData.
     */
    internal val model = MyDynamicWidgetListModel()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Falls back to an empty TreeMap, so the filters value posted here is never null; being a
        // TreeMap, the filter rows come out in sorted key order.
        newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter() ?: TreeMap())

    }

    /**
     * Returns at once when the model already has widgets, so a repeated call neither registers
     * observers again nor rebuilds the list.
     */
    override fun showData() {
        if (model.size>0) {
            return
        }

        w.showLoading()

        (arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY) as? List<*>)?.let {

            // filterIsInstance drops any entry that is not a Long before the guids are posted.
            newEventsViewModel.itemsGuids.postValue(it.filterIsInstance<Long>())

            // Each filterFrom emission replaces the filterTo observer, and each filterTo emission
            // registers a one-shot items observer. The innermost block reads both bounds directly,
            // so it sees whichever values are current.
            sectionViewModel.filterFrom.observe(viewLifecycleOwner, Observer {
                sectionViewModel.filterTo.removeObservers(viewLifecycleOwner)
                sectionViewModel.filterTo.observe(viewLifecycleOwner, Observer {

                    newEventsViewModel.items.observeOnce(Observer { itemsUnsorted ->

                        val filterToTS = sectionViewModel.filterTo.value?.let { LocalDateTime.fromCalendarFields(it).millisOfDay().withMaximumValue().toDate().time } ?: Long.MAX_VALUE
                        // Unset bounds open the range: from becomes Long.MIN_VALUE and to becomes
                        // Long.MAX_VALUE. Set bounds are widened to whole days, e.g. from 10 May
                        // and to 12 May give 10 May 00:00:00.000 and 12 May 23:59:59.999.
                        val filterFromTS = sectionViewModel.filterFrom.value?.let { LocalDateTime.fromCalendarFields(it).millisOfDay().withMinimumValue().toDate().time } ?: Long.MIN_VALUE
                        // An item is kept if at least one date ends on or after the from bound and
                        // at least one starts on or before the to bound; dates with a null end or
                        // start never satisfy their test. E.g. an event running 9–11 May passes a
                        // from bound of 10 May because it ends on 11 May.
                        val items = itemsUnsorted.filter {

                            !ItemUtils.getRelevantDates(it.dates).isNullOrEmpty()   //sitem ma datumi
                                    &&
                                    it.dates.any { it.endDate?.run { time >= filterFromTS } == true }  //item konci aspon v jedenom datume vo vybranom from období
                                    &&
                                    (it.dates.isEmpty() || it.dates.any { it.startDate?.run { time <= filterToTS } == true })  //item zacina aspon v jedenom datume vo vybranom to období
                        }.sortedWith(DatesComparator)

                        toast("refreshing notfiltered ${items?.size}")

                        // Cleared on every emission; a 16dp spacer then opens the list.
                        model.clear()
                        model.add(SpaceWidget().apply {
                            heightPx = 16.dp
                        })

                        if (items.isNullOrEmpty()) {
                            model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                        }else {

                            // Long-term items go first, as plain rows without a header and with a
                            // null section in each ListItem.
                            items.filterLongterm().let {
                                if (it.isNotEmpty()) {
                                    model.addAll(ListItemResolver.resolve(it. map {
                                        ListItem(it, null)
                                    }, navigator, activity))
                                }
                            }

                            // header index counts only non-empty groups
                            var index = 0
                            // Each group filter tests its day independently, so an item with
                            // several start dates can appear under more than one header.
                            groupedByDate(items.filterNotLongterm()).forEach { entry ->
                                if (entry.value.isNotEmpty()) {
                                    model.add(W.listHeaderWidget(entry.key, index++ == 0))
                                    model.addAll(ListItemResolver.resolve(entry.value.map {
                                        ListItem(it, null)
                                    }, navigator, activity))
                                }
                            }
                        }

                        // Diffs against what the adapter shows, then returns to the top, because
                        // the content may have changed completely.
                        w.adapter?.updateDataUsingDiff(model)
                        w.recyclerView?.scrollToPosition(0)

                        w.hideLoading()

                    })

                })
            })


        } ?: kotlin.run {

            // The section guid is posted before the combined source below is observed.
            sectionViewModel.sectionGuid.postValue(section.guid)

            // These hold the last pair that was rendered; the check below compares with ==, so an
            // emission equal to the previous one is skipped without rebuilding.
            var lastSVMobj: List<SectionFull>? = null
            var lastFiltersobj: TreeMap<String, Set<String>>? = null

            // Each emission pairs the filtered section list with the current tag-filter map, and
            // either side may be null.
            sectionViewModel.filteredSecEag(setOf(ControlType.FROM_TO_FILTER), sectionViewModel.sections)?.zip(newEventsViewModel.filters)?.observe(this, Observer {
                val sectionVMobj = it.first
                val filters = it.second

                if (sectionVMobj == lastSVMobj && filters == lastFiltersobj) {
                    //ignore exactly the same value
                } else {
                    lastSVMobj = sectionVMobj
                    lastFiltersobj = filters

                    // When the section is not found or the list is null, `items` is null and only
                    // the "unavailable" text is added further down.
                    sectionVMobj?.find { it.guid == section.guid }.let { s ->
                        val items = s?.items?.filter {
                            // Unlike guid mode, no from/to bounds are applied here; only items
                            // with relevant dates remain, ordered by DatesComparator.
                            !ItemUtils.getRelevantDates(it.dates).isNullOrEmpty()   //sitem ma datumi
                        }?.sortedWith(DatesComparator)

                        model.clear()


                        // Each highlighted item becomes one slider page, and tapping a page opens
                        // a list holding just that item.
                        items?.filterHighlighted()?.run {
                            if (isNotEmpty()) {
                                //sliders
                                map {
                                    SlideWidget.SliderItem("", it.title ?: appContext.getString(R.string.events), null, it.thumbnailUrl, it.thumbnailPath?.value, View.OnClickListener { _ ->
                                        showEventsSimple(it.title ?: appContext.getString(R.string.events), listOf(it))
                                    })
                                }.let {
                                    model.add(W.slideWidget(ArrayList(it)).apply {
                                        paddingTopPx = 16.dp
                                        heightPx = 160.dp
                                        cornerRadiusPx = 6f.dp
                                        spaceBetwenImagesPx = 8.dp
                                        pageWidthPercent = .3f
                                        textGravity = Gravity.BOTTOM
                                    })
                                }
                            }
                        }

                        //event filters
                        model.add(EventsFilterWidget("Dlouhodobé").apply {
                            title = appContext.getString(R.string.long_term)
                            paddingBottomPx = 2.dp
                            // The count is computed when the row is built, and the click handler
                            // filters the captured `items` again to get the same list.
                            count = items?.filterLongterm()?.size?:0
                            setOnClickListener {
                                items?.filterLongterm().let {
                                    showEventsSimple(
                                        getString(
                                            R.string.long_term_events_INT_ARG,
                                            it?.size ?: 0
                                        ), it ?: emptyList()
                                    )
                                }

                            }
                        })

                        (items?.filterImportant()?.size ?: 0).let {
                            // The important row is added only when at least one item carries the
                            // important attribute.
                            if (it>0) {
                                model.add(EventsFilterWidget("Důležité").apply {
                                    paddingTopPx = 0.dp
                                    paddingBottomPx = 2.dp
                                    title = appContext.getString(R.string.important)
                                    count = it
                                    setOnClickListener {
                                        items?.filterImportant().let {
                                            showEventsSimple(
                                                appContext.getString(
                                                    R.string.important_events_INT_ARG,
                                                    it?.size ?: 0
                                                ), it ?: emptyList()
                                            )
                                        }

                                    }
                                })
                            }

                        }


                        // One row per saved filter; its count is the number of items with a TAG
                        // attribute whose value is in that filter's set.
                        filters?.entries?.forEach { entry ->
                            model.add(EventsFilterWidget(entry.key).apply {
                                paddingTopPx = 0.dp
                                paddingBottomPx = 2.dp
                                title = entry.key

                                // Removes the filter from prefs and posts a new map without the
                                // key. The new value differs from lastFiltersobj, so the observer
                                // above rebuilds the list.
                                cancelOnClick = View.OnClickListener {
                                    CityguidePrefs.removeNewEventsFilter(entry.key)
                                    newEventsViewModel.filters.postValue(TreeMap(filters.orEmpty()).apply { remove(entry.key) })
                                }

                                count = items?.filterByTags(entry.value)?.size ?: 0
                                setOnClickListener(View.OnClickListener {
                                    showEventsSimple(entry.key, items?.filterByTags(entry.value) ?: emptyList())
                                })
                            })
                        }

                        // The add button disappears once three filters exist.
                        if (filters == null || filters.size<3) {
                            model.add(NewFilterEventWidget("+ Přidat filtr").apply {
                                paddingTopPx = 4.dp
                                paddingBottomPx = 4.dp
                                title = appContext.getString(R.string.add_filter)
                                accessibilityContentDescription = getString(R.string.access_add_filtered_event)
                                setOnClickListener(View.OnClickListener {
                                    showAddFilteredDialog()
                                })
                            })
                        }



                        if (items.isNullOrEmpty()) {
                            model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                        }else {
                            // header index counts only non-empty groups
                            var index = 0
                            // The same grouping as guid mode, except that each ListItem carries
                            // the found section `s`.
                            groupedByDate(items.filterNotLongterm()).forEach { entry ->
                                if (entry.value.isNotEmpty()) {
                                    model.add(W.listHeaderWidget(entry.key, index++ == 0))
                                    model.addAll(ListItemResolver.resolve(entry.value.map {
                                        ListItem(it, s)
                                    }, navigator, activity))
                                }
                            }
                        }

                        w.adapter?.updateDataUsingDiffByIdStr(model)
                        w.recyclerView?.scrollToPosition(0)

                        w.hideLoading()
                    }
                }

            })

        }

    }

    /**
     * Clears the filter options, turns on from/to filtering and adds a toolbar item that opens the
     * date filter dialog.
     */
    override fun handleControlsToolbar(controls: List<ControlFull>)  {
        super.handleControlsToolbar(controls)

        sectionViewModel.filterOptions.postValue(mutableListOf())
        sectionViewModel.filterFromTo.postValue(true)


        createBadgedMenuItem(appContext.getString(R.string.filter), Icon("assets://calendar_filter", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {
            showFilterDialog()
        }

    }


    /**
     * The tag check stops a second copy from opening. executePendingTransactions makes the dialog
     * exist immediately, so its window can be set to 60% of the screen width, e.g. 648 px on a
     * 1080 px wide display.
     */
    private fun showFilterDialog(tag: String = "events_filter_dialog") {

        //check if already shown
        if (childFragmentManager.findFragmentByTag(tag) != null) return


        val filterDialog = FilterDialogFragmentFinal.newInstance(sectionColor, section.guid)
        filterDialog.show(childFragmentManager.beginTransaction(), tag)
        childFragmentManager.executePendingTransactions()
        filterDialog.dialog?.window?.run {
            val params: WindowManager.LayoutParams = WindowManager.LayoutParams().apply {
                copyFrom(filterDialog.dialog?.window?.attributes)
                width = (filterDialog.resources.displayMetrics.widthPixels * 0.6).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }

            this.attributes = params
        }

    }

    /**
     * Returns without showing anything when a dialog with the "dialog_filter_events" tag already
     * exists in the child fragment manager.
     */
    internal fun showAddFilteredDialog() {

        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("dialog_filter_events")
        if (prev != null) {
            return
        }


        val dialogFragment = NewEventsFilterDialog.newInstance()
        val params: WindowManager.LayoutParams = WindowManager.LayoutParams().apply {
            dialogFragment.dialog?.window?.let {
                copyFrom(it.attributes)
                width = (resources.displayMetrics.widthPixels * 0.6).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
        dialogFragment.dialog?.window?.attributes = params
        dialogFragment.show(ft, "dialog_filter_events")
    }

    /**
     * Wraps the items in an in-memory SectionFull with a fixed guid and the given title, then
     * navigates to a guid-mode instance; nothing happens when navigator is null.
     */
    internal fun showEventsSimple(title: String, items: List<ItemFull>) {
        navigator?.navigate(SectionFull().apply {
            guid = 2135412L
            this.title = title
            this.items = items
        }.run {
            NewEventsFragment.newInstanceWithSectionFromMemory(this)
        })
    }

    /**
     * mutableMapOf keeps insertion order, so headers appear as today, tomorrow, the day after and
     * later; "later" means starting after the day after tomorrow.
     */
    internal fun groupedByDate(items: List<ItemFull>): MutableMap<String, List<ItemFull>> {
        return mutableMapOf(
            "Dnes" to items.filterToday(),
            "Zítra" to items.filterTommorow(),
            "Pozítří" to items.filterDayAfterTommorow(),
            "Déle" to items.filterAfter()
        )
    }

    /**
     * True when any date has a non-null start that DateUtils places before the given date; dates
     * without a start are ignored, as in the two helpers below.
     */
    private fun ItemFull.startsBeforeDay(date: Date): Boolean {
        return dates.any { it.startDate?.let { start -> DateUtils.isBefore(start, date) } == true }
    }

    private fun ItemFull.startsAtDay(date: Date): Boolean {
        return dates.any { it.startDate?.let { start -> DateUtils.isSame(start, date) } == true }
    }

    private fun ItemFull.startsAfterDay(date: Date): Boolean {
        return dates.any { it.startDate?.let { start -> DateUtils.isAfter(start, date) } == true }
    }

    /**
     * Uses the first non-null start and the last non-null end among the relevant dates. The span
     * is counted in whole days by integer division, and it must exceed 5 days. E.g. 1 May 10:00 to
     * 7 May 09:00 gives 5 (not long-term), and to 7 May 10:00 gives 6 (long-term). Null or empty
     * relevant dates give false.
     */
    private fun ItemFull.isLongterm(): Boolean {
        ItemUtils.getRelevantDates(dates)?.let {

            if (it.isEmpty())
                return false

            val startDate = it.firstOrNull { it.startDate != null }?.startDate
            val endDate = it.lastOrNull { it.endDate != null }?.endDate
            if (startDate != null && endDate != null) {
                if ((endDate.time - startDate.time).div(86400000)>5) {
                    return true
                }
            }


        }

        return false
    }

    /*
    *  longterm events that started before today
    * */
    private fun List<ItemFull>.filterBeforeAndLongTerm(): List<ItemFull> {
        return this.filter {
            item -> item.startsBeforeDay(Date()) && item.isLongterm()
        }
    }

    /**
     * Date() is read again for each item, so "today" is the current moment at each check.
     */
    private fun List<ItemFull>.filterToday(): List<ItemFull> {
        return this.filter {
            item -> item.startsAtDay(Date())
        }
    }

    private fun List<ItemFull>.filterTommorow(): List<ItemFull> {
        return this.filter {
            item -> item.startsAtDay(Date().addXdays(1))
        }
    }

    private fun List<ItemFull>.filterDayAfterTommorow(): List<ItemFull> {
        return this.filter {
            item -> item.startsAtDay(Date().addXdays(2))
        }
    }

    /**
     * With isAfter against now plus two days, items that start the day after tomorrow go to that
     * group, not here.
     */
    private fun List<ItemFull>.filterAfter(): List<ItemFull> {
        return this.filter {
            item -> item.startsAfterDay(Date().addXdays(2))
        }
    }

    /*
    *  longterm events span more than 5 days
    * */
    internal fun List<ItemFull>.filterNotLongterm(): List<ItemFull> {
        return this.filter {
            item -> !item.isLongterm()
        }
    }

    internal fun List<ItemFull>.filterLongterm(): List<ItemFull> {
        return this.filter {
            item -> item.isLongterm()
        }
    }

    /**
     * An item counts as important when any of its attributes has the EVENT_IMPORTANT type.
     */
    internal fun List<ItemFull>.filterImportant(): List<ItemFull> {
        return this.filter {
            item -> item.attributes.any { it.type == AttributeType.EVENT_IMPORTANT.value }
        }
    }

    /**
     * An empty tag set matches no item.
     */
    internal fun List<ItemFull>.filterByTags(tags: Set<String>): List<ItemFull> {
        return this.filter {
            item -> item.attributes.any { it.type == AttributeType.TAG.value && tags.contains(it.value) }
        }
    }

    /**
     * Highlighted items are the ones shown as slider pages in section mode.
     */
    internal fun List<ItemFull>.filterHighlighted(): List<ItemFull> {
        return this.filter {
            item -> item.attributes.any { it.type == AttributeType.EVENT_HIGHLIGHTED.value }
        }
    }
}
