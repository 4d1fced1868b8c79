/*
 * Spinner row for picking a key of texts. Entries show the map's values in the map's key order.
 * The chosen key is kept in selectedItem and reported through onSelected.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.visible

/**
 * Výběr jedné z hodnot [texts] (klíč -> zobrazený text) s nadpisem [title].
 */
class TextPickerWidget<K, V> : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_text_picker

    var title: String? = null
    var texts: Map<K, V>? = null
    var selectedItem: K? = null

    /**
     * Volá se s klíčem nově vybrané hodnoty.
     */
    @set:JvmName("setOnSelectedProp")
    var onSelected: ((K) -> Unit)? = null

    fun setOnSelected(listener: (K) -> Unit) {
        onSelected = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.pickerTitle).let {
            it.text = title
            it.visible(title != null)
        }
        // Keys are fixed at bind time, and the listener maps spinner positions back through this
        // list.
        val keys = texts?.keys?.toList() ?: emptyList()
        val spinner = holder.itemView.findViewById<Spinner>(R.id.pickerSpinner)
        // Detached first, so setting the adapter and selection on a recycled spinner can't fire a
        // listener from an earlier bind.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, keys.map { texts?.get(it).toString() })
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // A missing or null selectedItem gives index -1, coerced to the first entry; keys [a, b]
        // with selectedItem c show a.
        spinner.setSelection(keys.indexOf(selectedItem).coerceAtLeast(0), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val key = keys[position]
                // Only real changes are reported. When selectedItem was absent, a report of
                // position 0 sets it to the first key and calls onSelected.
                if (key != selectedItem) {
                    selectedItem = key
                    onSelected?.invoke(key)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }
}
