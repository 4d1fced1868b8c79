/*
 * Binds a search EditText whose underline is tinted with color and passes each edit to onText. The
 * text field keeps the last typed value, so a rebound or recycled view shows it again. The
 * EditText's tag holds the watcher installed by the latest bind.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.core.view.ViewCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Search field underlined in [color]; every change of the text goes to [onText].
 */
class SearchWidget(val onText: (String) -> Unit, val color: Int) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_search

    var text: String = ""

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.findViewById<EditText>(R.id.searchEdit).apply {
            (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
            setText(this@SearchWidget.text)
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
            tag = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    this@SearchWidget.text = s.toString()
                    onText(s.toString())
                }
            }
            addTextChangedListener(tag as TextWatcher)
        }
    }
}
