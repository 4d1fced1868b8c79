/*
 * Dialog that shows the filter tree of the parent map's MapViewModelNew as a list of widgets.
 * Because ViewModelProvider is scoped to the parent fragment, the dialog shares the map's view
 * model instance, and each emission of filters re-renders the whole tree and diffs it into the
 * list.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/**
 * Filtr mapy sekce: strom filtrů z [MapViewModelNew.filters] mapy, která dialog otevřela.
 */
class SectionMapFilterDialogFragment : DialogFragment() {

    /**
     * Has to be shown through the map fragment's child fragment manager, since
     * requireParentFragment throws otherwise and a different parent would yield a different view
     * model.
     */
    private val viewModel by lazy { ViewModelProvider(requireParentFragment()).get(MapViewModelNew::class.java) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
        val list = RecyclerView(requireContext()).also {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
        }
        // Observed with the dialog fragment itself as owner, so updates stop when the dialog is
        // destroyed.
        viewModel.filters.observe(this) { tree ->
            adapter.updateDataUsingDiff(MyDynamicWidgetListModel().apply { addAll(tree.renderToWidgets()) })
        }
        return AlertDialog.Builder(requireActivity()).setView(list).create()
    }

    override fun onStart() {
        // On a 1080 px wide screen the window becomes 648 px wide, with height wrapping the list;
        // this is set in onStart because that is when the dialog window is shown.
        super.onStart()
        // 60 % šířky obrazovky
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.6).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
