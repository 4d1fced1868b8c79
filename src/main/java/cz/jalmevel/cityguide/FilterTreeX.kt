package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.widget.ChipsWidgetX
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Base for filter trees over items of type T. Subclasses decide each item's visibility and render
 * as chips or as dynamic widgets.
 */
abstract class FilterTreeX<T>(
    protected val saveToSharedPrefs: Boolean = false,
    /**
     *  if true use [GroupModel.filtered] with hidden property stored in database and joined with [filtered]
     *  otherwise set dynamically with lambda shouldShow
     *  i.e events use [Event.filtered] via [GroupModel]
     *  and routes don't have that "not filtered" property
     */
    protected val hideWithNoItem: Boolean = false,
    /**
     *  if true, when none is selected show also all items (e.g. routes), otherwise show nothing
     * i.e. all or nothing
     */
    protected val showAllWhenNoFilter: Boolean = true
) {

    /**
     * Called per item to decide whether the current selection lets it through.
     */
    abstract fun shouldShow(item: T): Boolean

    abstract fun noFiltered(): Boolean

    abstract fun renderToChips(chipsWidget: ChipsWidgetX?): ChipsWidgetX

    abstract fun renderToWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>

}
