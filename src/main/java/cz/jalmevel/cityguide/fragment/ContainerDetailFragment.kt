/*
 * Shows a map collection point as a header with its title and one text row per container type.
 * Both the title and the container types come from the arguments set by newInstance.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Detail sběrného místa na mapě: název a typy kontejnerů (hodnota atributu MAP_CONTAINER).
 */
class ContainerDetailFragment : BaseDynamicWidgetFragmentV2(false) {

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.add(W.detailHeaderWidget(arguments?.getString(TITLE).orEmpty()))
        // Without arguments the list has only a header with an empty title.
        arguments?.getStringArrayList(CONTAINERS)?.forEach { model.add(W.baseTextWidget(it)) }
        w.adapter?.updateData(model)
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val CONTAINERS = "CONTAINERS"

        fun newInstance(title: String, containers: List<String>) = ContainerDetailFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                // Copied to an ArrayList because putStringArrayList requires one.
                putStringArrayList(CONTAINERS, ArrayList(containers))
            }
        }
    }
}
