/*
 * DialogFragment counterpart of the widget-list base: it holds the list view, its layout manager
 * and its adapter, all null until a subclass assigns them, plus empty hooks.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

/**
 * Dialog se seznamem widgetů; potomek sestaví dialog a naplní [adapter].
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {

    var recyclerView: RecyclerView? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: MyDynamicWidgetRecyclerAdapter? = null

    abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    open fun initAdditional() {
    }

    open fun loadData() {
    }
}
