/*
 * Builds a three-level tag filter tree for ItemFull items from a section's FILTER control, decides
 * which items pass it, and renders it as checkbox widgets or chips. The companion's asLiveData
 * parses settings, optionally wires a FilterSharedPrefsHandler, and returns a MediatorLiveData
 * that re-emits the same tree instance whenever `changed` fires. Widget clicks go through
 * setCheckedValue. With preferences enabled they are written to the handler, and the tree is
 * refreshed by updateFromSharedPrefs when the handler's selectedLiveData emits. Without
 * preferences they post to `changed` directly. Hidden flags are computed once at construction from
 * the used-tag set.
 */
package cz.jalmevel.cityguide

import android.graphics.Color
import android.widget.CompoundButton

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.ChipsWidgetX
import cz.jalmevel.cityguide.widget.FilterHeaderWidgetX
import cz.jalmevel.cityguide.widget.FilterRowWidgetX
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class ItemFilterTreeX(control: ControlFull, val settings: FilterTreeSettings, private val prefsHandler: FilterSharedPrefsHandler? = null, usedValuesLowercase: Set<String>? = null):
        FilterTreeX<ItemFull>() {

    companion object {
        /**
         * Settings come from the JSON value of the section's FILTER control. A missing control, a
         * null parse or any parse error all fall back to default FilterTreeSettings, and the
         * section color overrides primaryColor in every case.
         */
        private fun getFilterTreeSettings(section: SectionFull): FilterTreeSettings {
            val color = try {
                // section.color is stored without the hash, so "FF0000" becomes "#FF0000". Any
                // unparsable value throws and the defaultSectionColor resource is used instead.
                Color.parseColor("#".plus(section.color))
            } catch (e: Exception) {
                section.etColor(R.color.defaultSectionColor)
            }
            val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
            val settings = try {
                this.getFilterControl(section)?.value?.let {
                    // A null parse result is turned into an exception so it lands in the same
                    // default-settings catch as a missing control.
                    moshi.adapter(FilterTreeSettings::class.java).fromJson(it) ?: throw Exception("Filter settings Parsed as null")
                } ?: throw Exception("Missing filter control or value")
            } catch (e: Exception) {
                FilterTreeSettings()
            }
            settings.primaryColor = color
            return settings
        }

        private fun getFilterControl(sectionFull: SectionFull) = sectionFull.controls.firstOrNull { it.type == ControlType.FILTER.value }

        /**
         * Only the first section supplies the control and the settings, while all sections feed
         * the used-tag set. forcedSettings skips both JSON parsing and the section color override.
         */
        fun asLiveData(sections: List<SectionFull>, forcedSettings: FilterTreeSettings? = null): LiveData<ItemFilterTreeX> {
            val section = sections.firstOrNull() ?: return AbsentLiveData.create()
            val filterControl = getFilterControl(section) ?: return AbsentLiveData.create()
            val settings = forcedSettings ?: getFilterTreeSettings(section)
            val ret = MediatorLiveData<ItemFilterTreeX>()
            // Default values are lowercased so they compare against valueLowerCase like every
            // other stored value.
            val prefsHandler = if (settings.savePreferences) FilterSharedPrefsHandler(section.guid, settings.customPostfix, settings.defaultValues.map { it.toLowerCase(LOCALE) }.toSet()) else null
            val usedSet = if (settings.ignoreNotUsed) with(FilterHelper) { sections.extractUsedTags() } else null
            val tree = ItemFilterTreeX(filterControl, settings, prefsHandler, usedSet)
            if (settings.savePreferences) {
                // The `!!` holds because prefsHandler is created under the same savePreferences
                // condition.
                ret.addSource(prefsHandler!!.selectedLiveData) {
                    tree.updateFromSharedPrefs(it ?: setOf())
                }
            }
            // postValue emits the tree object itself; observers receive the same mutated instance
            // each time.
            ret.addSource(tree.changed) {
                ret.postValue(tree)
            }
            return ret
        }
    }

    private val changed = MutableLiveData<Boolean>()
    var onFilteringCallback: () -> Unit = {}
    /**
     * Hiding takes two passes because a second-level filter's flag depends on its children's
     * flags, which the first pass sets for the third level.
     */
    private var roots: List<FilterX> = FilterParser.parse(control.options).also {
        if (usedValuesLowercase != null) {
            process(it, {}, {}) { f, _ ->
                f.hidden = !usedValuesLowercase.contains(f.valueLowerCase)
            }
            // A second-level filter is hidden when all its children are hidden. One with no
            // children is hidden when its own value is not used.
            process(it, {}, {
                f -> f.hidden = if (f.children.isEmpty()) !usedValuesLowercase.contains(f.valueLowerCase) else f.children.all { it.hidden }
            }) { _, _ -> }
        }
    }

    // Every non-OR root has to match the item's tags; then the first OR root that matches (or has nothing selected) shows it.
    override fun shouldShow(item: ItemFull): Boolean {
        // Tags are matched case-insensitively; attributes with a null value are dropped.
        val tags = item.attributes.filter { it.type == AttributeType.TAG.value }.mapNotNull { it.value?.toLowerCase(LOCALE) }
        val (orRoots, andRoots) = roots.partition { it.type == FilterType.OR }

        fun containsTag(x: FilterX) = tags.contains(x.valueLowerCase)
        fun containsTag(filters: List<FilterX>) = filters.any { containsTag(it) }
        // Selection counts at both the second and third level of the root.
        fun anySelected(root: FilterX) = root.children.any { it.selected } || root.children.flatMap { it.children }.any { it.selected }

        // Each AND root must contribute a matching selected tag. With showAllWhenNoFilter, a root
        // with nothing selected is skipped.
        andRoots.forEach { root ->
            val isSomethingSelected by lazy { anySelected(root) }
            if (showAllWhenNoFilter && isSomethingSelected.not()) {
                return@forEach
            }
            // Without showAllWhenNoFilter, an AND root with nothing selected has empty lists here
            // and rejects every item. Example: "cafe" selected and item tags ["bar"] returns
            // false.
            if (!containsTag(root.children.filter { it.selected }) && !containsTag(root.children.flatMap { it.children }.filter { it.selected })) {
                return false
            }
        }
        orRoots.forEach { root ->
            val isSomethingSelected by lazy { anySelected(root) }
            // An OR root with nothing selected accepts every item that passed the AND roots.
            if (showAllWhenNoFilter && isSomethingSelected.not()) {
                return true
            }
            if (containsTag(root.children.filter { it.selected }) || containsTag(root.children.flatMap { it.children }.filter { it.selected })) {
                return true
            }
        }
        // Reached when no OR root accepted the item; a tree of AND roots only shows what they all matched.
        return orRoots.isEmpty()
    }

    /**
     * The set is expected in lowercase. A third-level filter becomes selected if its own value is
     * present or its parent's is.
     */
    fun updateFromSharedPrefs(set: Set<String>) {
        // process() runs onSecondLevel on a parent before onThirdLevel on its children, so
        // parent.selected is already updated here. Roots are left untouched.
        process(roots, {}, { filter -> filter.selected = set.contains(filter.valueLowerCase) } ) { filter, parent ->
            filter.selected = parent.selected || set.contains(filter.valueLowerCase)
        }
        // This posts `changed`, which makes asLiveData emit the tree again.
        changed.postValue(true)
    }

    override fun renderToWidgets(): MutableList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val ret = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        // If no second-level filter has children, second-level filters render as rows instead of
        // headers. Roots are never rendered.
        val showOnlyRows = !anyLevel3()
        process(roots, {},
                { if (!it.hidden) ret += if(showOnlyRows) it.toRowWidget() else it.toHeaderWidget() },
                { filter, _ -> if (!filter.hidden) ret += filter.toRowWidget() })
        return ret
    }

    fun anyLevel3() = roots.flatMap { it.children }.any { it.children.isNotEmpty() }

    private fun FilterX.toHeaderWidget() = FilterHeaderWidgetX().also {
        it.headerText = this.text
        it.checked = this.selected
        it.backgroundColor = settings.primaryColor
        it.onCheckedChanges = CompoundButton.OnCheckedChangeListener { _, isChecked -> setCheckedValue(this, isChecked) }
    }

    private fun FilterX.toRowWidget() = FilterRowWidgetX().also {
        it.rowText = this.text
        it.checked = this.selected
        it.tintColor = settings.primaryColor
        it.rowIcon = icon
        it.onCheckedChanges = CompoundButton.OnCheckedChangeListener { _, isChecked -> setCheckedValue(this, isChecked) }
    }

    /**
     * A passed-in widget is reused and refreshed from the whole tree rather than rebuilt.
     */
    override fun renderToChips(chipsWidget: ChipsWidgetX?): ChipsWidgetX = (chipsWidget ?: ChipsWidgetX()).also {
        it.update(this@ItemFilterTreeX)
    }

    /**
     * Checking a second-level filter cascades to its children. Changing a third-level one sets the
     * parent to "all children selected": with children a and b, selecting only a leaves the parent
     * false, and selecting b too makes it true.
     */
    fun setCheckedValue(filter: FilterX, checked: Boolean) {
        if (filter.level == FilterLevel.FIRST) {
            FilterHelper.err(null, "Cannot call setCheckedValue() on FilterLevel.FIRST")
        } else {
            filter.selected = checked
            filter.children.forEach { it.selected = checked }
            if (filter.level == FilterLevel.THIRD) {
                getParentFor3rd(filter)?.let { parent -> parent.selected = parent.children.all { it.selected } }
            }
            if (prefsHandler != null){
                // With preferences, `changed` is not posted here, so the refresh depends on the
                // handler's live data emitting.
                prefsHandler.updateSelected(getFlattenedSelectedValuesSet())
            } else  {
                changed.postValue(true)
            }
        }
    }

    /**
     * Finds the parent by a linear scan of the third level using equality. It returns null for
     * filters not found at that level.
     */
    private fun getParentFor3rd(filter: FilterX): FilterX? {
        var ret: FilterX? = null
        process(roots, {}, {}) { f, parent ->
            if (filter == f) {
                ret = parent
            }
        }
        return ret
    }

    /**
     * Walks depth-first, calling a parent's second-level callback before its children's
     * third-level callbacks. Levels below the third are not visited.
     */
    private fun process(filters: List<FilterX>,
                        onFirstLevel: (FilterX) -> Unit,
                        onSecondLevel: (FilterX) -> Unit,
                        onThirdLevel: (FilterX, FilterX) -> Unit) {

        filters.forEach {
            onFirstLevel(it)
            it.children.forEach {
                onSecondLevel(it)
                it.children.forEach { child ->  onThirdLevel(child, it) }
            }
        }
    }

    /**
     * True only with showAllWhenNoFilter and no selected, visible filter.
     */
    override fun noFiltered() = showAllWhenNoFilter && getFlattenedSelectedNotHiddenTexts().isEmpty()

    /**
     * A selected second-level filter contributes its own text in place of its children's. The set
     * collapses identical texts.
     */
    private fun getFlattenedSelectedNotHiddenTexts() = roots.flatMap { it.children }.let { filters ->
            val ret = mutableSetOf<String>()
            filters.forEach {
                // A selected but hidden second-level filter falls through to its visible selected
                // children.
                if (it.selected && !it.hidden) {
                    ret += it.text
                } else {
                    ret += it.children.filter { !it.hidden && it.selected }.map { it.text }
                }
            }
            ret
    }

    /**
     * Persisted values ignore hidden flags. A selected parent stores only its own value, and
     * updateFromSharedPrefs re-derives its children from it.
     */
    private fun getFlattenedSelectedValuesSet() = roots.flatMap { it.children }.let { filters ->
        val ret = mutableSetOf<String>()
        filters.forEach {
            if (it.selected) {
                ret += it.valueLowerCase
            } else {
                ret += it.children.filter { it.selected }.map { it.valueLowerCase }
            }
        }
        ret
    }

    /**
     * Results are grouped by root text, and roots with no active filters are dropped.
     */
    val activeFiltersGrouped: List<Pair<String, List<FilterX>>>
        get() = roots.map { it.text to getActiveFiltersForSubtree(it) }.filterNot { it.second.isEmpty() }

    private fun getActiveFiltersForSubtree(filter: FilterX): List<FilterX> {
        val ret = mutableListOf<FilterX>()
        filter.children.forEach {
            // A hidden second-level filter hides its whole subtree, selected children included.
            if (it.hidden) return@forEach
            if (it.selected) {
                ret += it
            } else {
                ret += it.children.filter { !it.hidden && it.selected }
            }
        }
        return ret
    }
}
