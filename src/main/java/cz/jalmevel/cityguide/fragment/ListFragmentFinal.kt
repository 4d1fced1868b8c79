/*
 * Shows a section's own items and its subsections as a widget list that is rebuilt each time the
 * view model's filtered section data emits. showData first turns the section's controls into setup
 * work (search box, filter chips, header picker, sort order, pull-to-refresh import, swipe
 * removal). It then observes filteredSecEag and refills the shared list model from each emission.
 * Search text, sort type, filter tree and the picked header guids are written into the
 * SectionViewModel, which feeds filteredSecEag, so each user choice comes back as a new emission.
 * The search, chips and header widgets at the top of the model stay across rebuilds, while the
 * item rows are replaced each time.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.FilterHelper
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.ifFirst
import cz.jalmevel.cityguide.utils.withFirst
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ChipsWidgetX
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget

open class ListFragmentFinal : SectionWidgetFragment() {
    private var searchWidget: SearchWidget? = null


    /**
     * Stores selected sections
     */
    private var headerSelectorWidget : TextPickerWidget<String,String>? = null

    val sectionViewModel by lazy {
        ViewModelProviders.of(this).get(SectionViewModel::class.java)
    }

    /**
     * Open so a subclass can supply a different source. By default it is the view model's
     * sections, which switchToMap also reads unfiltered.
     */
    open val sectionsLiveData: LiveData<List<SectionFull>>
        get() {
            return sectionViewModel.sections // pripoji se ke zdroji dat
        }

    /**
     * Shared by the data observer, the filter chips observer, swipe removal and undo. Positions in
     * it must match adapter positions, because the swipe code indexes it with adapterPosition.
     */
    internal val model = MyDynamicWidgetListModel()

    var chipsWidget: ChipsWidgetX? = null
    private var badgeMenuItem: MenuItem? = null


    override fun showData() {
        // The model is kept across calls, so once it holds widgets a later call skips reloading,
        // and the controls are not set up a second time; only the swipe is attached to the new view.
        if (model.size > 0) {
            // nema smysl znovu nacitat data
            section.controls.ifFirst(ControlType.SWIPE_TO_DELETE) { setupSwipeToDelete() }
            return
        }
        w.showLoading()
        sectionViewModel.sectionGuid.postValue(section.guid)

        // Runs before the model is filled, so that searchWidget and headerSelectorWidget already
        // exist when the next lines add them at the top.
        handleControls(section.controls)
        model.clear()
        searchWidget?.let { model.add(it); model.add(W.separatorWidget().apply { marginLeftPx=0; marginRightPx=0}) }
        headerSelectorWidget?.let { model.add(it) } // prostor pro prepinac zahlavi

        // Control types that fromInt does not recognise are dropped, and repeated types collapse
        // into one entry of the set.
        val controlsUsed = section.controls.mapNotNull { ControlType.fromInt(it.type) }.toSet()

        val sectionData: LiveData<List<SectionFull>>? = sectionViewModel.filteredSecEag(controlsUsed, sectionsLiveData)
        sectionData?.observe(this, object: Observer<List<SectionFull>>{
            override fun onChanged(listSectionFulls: List<SectionFull>?) {
                if (listSectionFulls == null) {
                    // no data, not init, just launched
                    return
                }
                w.showLoading()

                val listItems = ArrayList<ListItem>()
                // Add section items that are in this section
                val sectionContainer = listSectionFulls.firstOrNull { it.guid == section.guid }
                sectionContainer?.items?.forEach {
                    listItems.add(ListItem(it, sectionContainer))
                }

                // pridani podsekci
                val subs = listSectionFulls.filter { it.sectionSection == section.guid }

                headerSelectorWidget?.let {
                    if (it.texts.isNullOrEmpty()) {
                        // The first entry, with the empty key, stands for all headers. The other
                        // keys are header guids as strings, for example "5" and "9", which
                        // handleHeaderSelect parses back to Long. The labels are set only once,
                        // while texts is still empty.
                        val headers = listOf("" to "Vše") + subs.filter { s -> s.type == SectionType.HEADER.value }.map { it.guid.toString() to (it.title ?: "?" ) }
                        it.texts = headers.toMap()
                        it.selectedItem = ""
                        w.adapter?.updateWidget(it)
                    }
                }


                // A HEADER subsection carries children: first its child sections that are not
                // headers, then its own items. Any other subsection type gets null children. A
                // nested header throws in dev or debug builds and is skipped otherwise.
                subs.forEach { sub ->
                    val subitems = if (sub.type == SectionType.HEADER.value) {

                        val children = arrayListOf<ListItem>()
                        val subchilds = listSectionFulls.filter { it.sectionSection == sub.guid }
                        subchilds.forEach {
                            if (it.type != SectionType.HEADER.value)
                                children.add(ListItem(it, sub))
                            else {
                                if (DevPrefs.isDevOrDebug()) throw IllegalStateException("SectionType.HEADER cannot nest another SectionType.HEADER")
                            }
                        }

                        sub.items?.forEach {
                            children.add(ListItem(it, sub))
                        }

                        children
                    } else {
                        null
                    }
                    listItems.add(ListItem(sub, subitems, sectionContainer))
                }

                // keeps search, chips and header selector, drops the rest before re-adding
                model.removeAll { it !is SearchWidget && it !is ChipsWidgetX && it !is TextPickerWidget<*, *> }
                // For example, with no search box and no chips, offset is 1 and an 8dp space goes
                // above the first row. The header picker is not counted here.
                val offset = if (searchWidget == null && chipsWidget == null) 1 else 0
                if (offset == 1){
                    model.add(SpaceWidget().apply { heightPx = getDp(8) }) // first item margin
                }


                model.addAll(ListItemResolver.resolve(listItems, navigator, activity))

                // Only these three row kinds count as items. When there are none, the text comes
                // from the EMPTY_TEXT control if there is one, or else from the default string.
                if (model.count { it is ListItemWidgetHeader || it is ListItemWidgetV2 || it is BusinessCardWidget} < 1) {
                    // empty list, add empty text
                    val txt = section.controls.firstOrNull { it.type == ControlType.EMPTY_TEXT.value }?.value
                        ?: appContext.getString(R.string.no_items_found)
                    model.add(W.baseTextWidget(txt))
                }


                w.adapter?.updateDataUsingDiff(model)
                w.recyclerView?.scrollToPosition(0)

                w.hideLoading()
            }
        })
    }

    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)

        controls.withFirst(ControlType.MAP_SWITCH) { switchToMap() }
        controls.withFirst(ControlType.FILTER) {
            // Calls the callback that handleFilters installs. Until the filter tree has emitted,
            // the value is null and nothing happens.
            sectionViewModel.filterTree.value?.onFilteringCallback?.invoke()
        }
        controls.withFirst(ControlType.SORT) { showSortDialog(it.options) }
    }




    private fun hasUpdateNewsStack(): Boolean {
        return section.controls.any { it.type == ControlType.UPDATE.value }
    }

    protected open fun handleControls(controls: List<ControlFull>) {
        controls.withFirst(ControlType.UPDATE) { prepareUpdate(it) }
        controls.ifFirst(ControlType.FILTER) { handleFilters() }
        controls.ifFirst(ControlType.BUBBLE_COUNT) { handleUnreadBubble() }
        controls.ifFirst(ControlType.SEARCH) { showSearch() }
        controls.ifFirst(ControlType.SWIPE_TO_DELETE) { setupSwipeToDelete() }
        controls.ifFirst(ControlType.FROM_TO_FILTER) { showFilterFromTo() }
        controls.withFirst(ControlType.SORT) { handleSort(it) }
        controls.ifFirst(ControlType.HEADER_SELECT) { handleHeaderSelect() }
    }

    private fun handleUnreadBubble() {
        CityguidePrefsCache.setSectionReadNow(section.guid)
    }

    /**
     * Created at most once. A blank key clears the limit by setting null. Any other key gives a
     * one-element list with the parsed guid, or an empty list if the key is not a number.
     */
    private fun handleHeaderSelect() {
        if (headerSelectorWidget == null) {

            headerSelectorWidget = TextPickerWidget<String,String>().apply {
                title = appContext.getString(R.string.shown)
                paddingTopPx = getDp(32)
                paddingLeftPx = getDp(16)
                paddingRightPx = getDp(16)
                paddingBottomPx = getDp(0)

                setOnSelected{ str ->
                    sectionViewModel.limitedSectionGuids.value = if (str.isBlank()) null else arrayListOf<Long>().apply { str.toLongOrNull()?.let { add(it) } }
                }
            }

        }
    }

    private fun showSearch() {
        if (searchWidget == null) {
            // Each change sets searchText at once. The postValue below gives it an initial empty
            // value.
            searchWidget = W.searchWidget({ str ->
                sectionViewModel.searchText.value = str

            }, sectionColor)
            sectionViewModel.searchText.postValue("") // inicializuju searchText
        }
    }

    private fun showFilterFromTo() {
        sectionViewModel.filterFromTo.postValue(true)
    }

    private fun handleSort(sortControl : ControlFull) {
        // The initial sort is the type of the first option. A control without options leaves
        // sortType untouched.
        sortControl.options.firstOrNull()?.type?.let {
            sectionViewModel.sortType.postValue(it)
        }
    }

    private fun handleFilters() {
        sectionViewModel.filterTree.observe(this, object
            : Observer<ItemFilterTreeX> {
            override fun onChanged(filterTree: ItemFilterTreeX) {
                // The callback is replaced on every emission of the tree.
                filterTree.onFilteringCallback = {
                    FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager)
                }
                // The previous chips widget is passed in and the returned one is kept. With no
                // active filters it is removed; otherwise it is inserted at index 0, above the
                // search box. If it is already present, the method returns before the adapter is
                // refreshed.
                chipsWidget = filterTree.renderToChips(chipsWidget)
                if (filterTree.activeFiltersGrouped.isEmpty()) {
                    model.remove(chipsWidget!!)
                } else {
                    if (model.contains(chipsWidget!!)) {
                        return
                    }
                    model.add(0, chipsWidget!!)
                }
                w.adapter?.updateDataUsingDiff(model)
                w.recyclerView?.scrollToPosition(0)
            }
        })
    }



    private fun prepareUpdate(updateControl: ControlFull) {
        updateControl.url?.let { url ->
            w.swipeToRefresh { importNewData(url) }
            importNewData(url)
        }
    }



    fun importNewData(url: String) {
        w.swipeLayout?.isRefreshing = true
        // Lets import new data
        val repository: PreparatorRepository<CityguidePreparatorResponse> = CityguidePreparatorRepository()
        // The refresh indicator is cleared only by the first callback; the second does nothing.
        repository.importCustomUrl(url, requireActivity(),
            { _, _ -> w.swipeLayout?.isRefreshing = false }, { })
    }

    // zajistuje reakci na otevrnei map view
    fun switchToMap(){
        // Takes a single emission and flattens the items of every emitted section into one list
        // for the map.
        sectionsLiveData.observeOnce(object : Observer<List<SectionFull>> {
            override fun onChanged(list: List<SectionFull>) {
                navigator?.navigateToSectionMapFragment(ArrayList(list.flatMap { it.items }), null, sectionTitle, sectionColor)
            }
        })
    }


    // zajistuje reakci radit
    fun showSortDialog(options: List<Option>){
        val dialog = AlertDialog.Builder(requireActivity())
        val labels: Array<String> = options.map { it.value }.toTypedArray()
        // which is the tapped index in labels, and labels keep the order of options, so it maps
        // straight back to the chosen option.
        dialog.setItems(labels) { _, which ->
            sectionViewModel.sortType.postValue(options[which].type)
        }
        dialog.show()
    }


    private fun setupSwipeToDelete() {
        val adapter = w.adapter
        if (adapter != null) {
            val callback = SwipeToDeleteCallback { viewHolder, _ ->
                val pos = viewHolder.adapterPosition
                val widget = model.elementAtOrNull(pos)
                val separatorWidget = model.elementAtOrNull(pos + 1)
                // Only a ListItemWidgetV2 followed directly by a SpaceWidget can be removed, and
                // the two go together. For example, a swipe on position 4 removes entries 4 and 5.
                if (widget is ListItemWidgetV2 && separatorWidget is SpaceWidget) {
                    model.remove(widget)
                    model.remove(separatorWidget)
                    adapter.updateDataUsingDiff(model)
                    showUndoSnackbar(adapter, widget, pos, separatorWidget)
                } else adapter.notifyItemChanged(pos) // other rows return into place
            }
            ItemTouchHelper(callback).attachToRecyclerView(w.recyclerView)
        }
    }

    /**
     * Undo puts both widgets back at the positions recorded at swipe time. The snackbar is shown
     * only when the activity has a CoordinatorLayout with the id coordinator; otherwise the
     * removal cannot be undone.
     */
    internal fun showUndoSnackbar(adapter: MyDynamicWidgetRecyclerAdapter, widget: ListItemWidgetV2, pos: Int, separatorWidget: SpaceWidget) {
        activity?.let { act ->
            act.findViewById<CoordinatorLayout>(R.id.coordinator)
                ?.let {
                    val snackbar = Snackbar.make(it, R.string.snack_bar_text,
                        Snackbar.LENGTH_LONG)
                    snackbar.setActionTextColor(Color.parseColor("#D0A93A"))
                    snackbar.setAction(R.string.snack_bar_undo) {
                        // puts the removed item and its separator back
                        model.add(pos, widget)
                        model.add(pos + 1, separatorWidget)
                        adapter.updateDataUsingDiff(model)
                    }
                    snackbar.show()
                }
        }
    }
}
