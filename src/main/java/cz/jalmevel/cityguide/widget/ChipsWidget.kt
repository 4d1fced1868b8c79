/*
 * Keeps a list of strings and shows each one as a closable chip. Adding, removing and replacing
 * all re-bind the last holder passed to bind, so after the first bind the chips follow the list;
 * before it, changes only touch the list. Closing a chip tells the delegate and then removes that
 * text through removeChip.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

open class ChipsWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

	override val viewLayoutId: Int = R.layout.widget_chips
	var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
	/**
	 * When this is null, addChip and removeChip do nothing and bind shows no chips.
	 */
	var list: ArrayList<String>? = ArrayList()
	var onClick: View.OnClickListener? = null
	var delegate: IChipsDelegate? = null

	/**
	 * Duplicates are ignored.
	 */
	fun addChip(s: String) {
		list?.let {
			if (!it.contains(s)) it.add(s)
		}
		lastHolder?.let { bind(it) }
	}

	fun removeChip(s: String) {
		list?.let { it.remove(s) }
		lastHolder?.let { bind(it) }
	}

	fun replaceChips(list: List<String>) {
		// Copied into a new ArrayList, so later adds and removes never touch the caller's list.
		this.list = ArrayList(list)
		lastHolder?.let { bind(it) }
	}

	override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
		lastHolder = holder
		val itemView = holder.itemView
		// Cleared first so re-binding does not stack a second set of chips.
		itemView.findViewById<ChipGroup>(R.id.chipGroup).removeAllViews()
		list?.forEach {
			val context = itemView.findViewById<ChipGroup>(R.id.chipGroup).context
			val chip = Chip(context)
			chip.text = it
			chip.isCloseIconVisible = true
			// The delegate is told before removal.
			chip.setOnCloseIconClickListener {
				if (chip != null) {
					delegate?.beforeChipsClosed(chip.text.toString(), this)
					// Removes by text, dropping the first equal entry, then re-binds so the chip
					// disappears.
					removeChip(chip.text.toString())
				}
			}
			chip.setOnClickListener(onClick)
			itemView.findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
		}
	}
}
