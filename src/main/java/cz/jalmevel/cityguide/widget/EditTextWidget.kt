/*
 * Binds a titled EditText both ways. A TextWatcher kept in the view's tag copies typed text into
 * textValue, and setting textValue writes into the view of the last bind. Recycled views keep
 * their listeners, so each bind removes the watcher found in the tag before setting the text and
 * adding its own.
 */
package cz.jalmevel.cityguide.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Titled text field. [textValue] follows what the user types; setting it updates the field. A
 * [clickable] field is not typed into, a tap runs the click listener instead (e.g. a date picker);
 * a field that is not [editable] is read-only.
 */
class EditTextWidget(var title: String, value: String) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_edit_text

    /**
     * Kept so that a later textValue change reaches the bound view.
     */
    private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    var textValue: String = value
        set(value) {
            field = value
            // Writing only when the text differs keeps the watcher's own update from calling
            // setText again on every keystroke, which would reset the cursor.
            lastHolder?.itemView?.findViewById<EditText>(R.id.editValue)?.let { if (it.text.toString() != value) it.setText(value) }
        }
    var clickable: Boolean = false
    var editable: Boolean = true

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        holder.itemView.findViewById<TextView>(R.id.editTitle).text = title
        holder.itemView.findViewById<EditText>(R.id.editValue).apply {
            // The field may come from another widget: its watcher (kept in the tag) goes first.
            (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
            // Set while no watcher is attached, so loading the value does not feed back into
            // textValue.
            setText(textValue)
            isEnabled = editable
            // A clickable field takes no focus, so a tap goes to the click listener instead of
            // starting typing.
            isFocusable = editable && !clickable
            isFocusableInTouchMode = editable && !clickable
            setOnClickListener(if (clickable) onClickListener else null)
            tag = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    textValue = s.toString()
                }
            }
            addTextChangedListener(tag as TextWatcher)
        }
    }
}
