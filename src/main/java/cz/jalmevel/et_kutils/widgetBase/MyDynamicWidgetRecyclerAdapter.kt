/*
 * Holds the current widget list and turns it into RecyclerView rows. updateData swaps the whole
 * list and redraws every row. The diff variants compare the new list with the previous one, so
 * only moved, inserted, removed or changed rows are touched.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * Adaptér widgetů: view typ je [MyDynamicWidget.viewLayoutId], při bindu volá bindDefault a bind.
 * Drží si vlastní kopii seznamu, takže volající může jeden model měnit a posílat znovu.
 */
class MyDynamicWidgetRecyclerAdapter(val context: Context, val mapper: MyMapperContext) :
    RecyclerView.Adapter<DynamicViewHolder>() {

    private var items: List<MyDynamicWidget<*>> = emptyList()

    override fun getItemCount(): Int = items.size

    /**
     * Widgets that share a layout also share recycled holders, and onCreateViewHolder inflates
     * viewType directly as that layout.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder =
        DynamicViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
        val widget = widgetAt(position)
        // bind runs after bindDefault, so a widget's own settings win over the defaults.
        widget.bindDefault(holder)
        widget.bind(holder)
    }

    /**
     * Every holder is a plain DynamicViewHolder and the type parameter is erased at runtime, so
     * this cast lets bind accept it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun widgetAt(position: Int) = items[position] as MyDynamicWidget<DynamicViewHolder>

    fun updateData(model: MyDynamicWidgetListModel) {
        items = ArrayList(model)
        notifyDataSetChanged()
    }

    /**
     * Změny podle idLong a [MyDynamicWidget.areContentsTheSame].
     */
    fun updateDataUsingDiff(model: MyDynamicWidgetListModel) = updateUsingDiff(model) { a, b -> a.idLong == b.idLong }

    /**
     * Jako [updateDataUsingDiff], položky se shodují podle idString.
     */
    fun updateDataUsingDiffByIdStr(model: MyDynamicWidgetListModel) = updateUsingDiff(model) { a, b -> a.idString == b.idString }

    /**
     * Překreslí jeden widget, je-li v seznamu.
     */
    fun updateWidget(widget: MyDynamicWidget<*>) {
        // indexOf uses equals, so for widgets that don't override it only the same instance
        // matches; a widget that isn't in the list changes nothing.
        val index = items.indexOf(widget)
        if (index >= 0) notifyItemChanged(index)
    }

    private fun updateUsingDiff(model: MyDynamicWidgetListModel, sameItem: (MyDynamicWidget<*>, MyDynamicWidget<*>) -> Boolean) {
        val old = items
        val next = ArrayList(model)
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = next.size
            // Rows match only when layout and id both agree. Each MyNoIdDynamicWidget instance
            // gets a fresh id, so a rebuilt widget never matches its old copy and shows up as a
            // removal plus an insertion.
            override fun areItemsTheSame(o: Int, n: Int) =
                old[o].viewLayoutId == next[n].viewLayoutId && sameItem(old[o], next[n])

            @Suppress("UNCHECKED_CAST")
            override fun areContentsTheSame(o: Int, n: Int) =
                (old[o] as MyDynamicWidget<DynamicViewHolder>).areContentsTheSame(next[n] as MyDynamicWidget<DynamicViewHolder>)
        })
        // The list is set before dispatch, so callbacks triggered by the dispatch already read the
        // new items.
        items = next
        diff.dispatchUpdatesTo(this)
    }
}
