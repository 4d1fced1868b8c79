package cz.jalmevel.cityguide.widget

import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Every change to the chip list rebinds the last bound holder, if there is one.
 */
open class ChipsWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

	override val viewLayoutId: Int = R.layout.widget_chips
	var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
	var list: ArrayList<String>? = null
	var onClick: View.OnClickListener? = null
	var delegate: IChipsDelegate? = null

	/**
	 * Duplicates are ignored. While the list is still null nothing is stored, so replaceChips has
	 * to set it first.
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
		this.list = ArrayList(list)
		lastHolder?.let { bind(it) }
	}

	override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
		lastHolder = holder
		val itemView = holder.itemView
		// A null or empty list returns before clearing, so the group keeps the chips from the
		// previous bind.
		if (list.isNullOrEmpty()) return
		itemView.findViewById<ChipGroup>(R.id.chipGroup).removeAllViews()
		list?.forEach {
			val context = itemView.findViewById<ChipGroup>(R.id.chipGroup).context
			val chip = Chip(context)
			chip.text = it
			chip.isCloseIconVisible = true
			// The delegate is told before removal. The last remaining chip is never removed from
			// the view, and the list is not changed here.
			chip.setOnCloseIconClickListener {
				if (chip != null) {
					delegate?.beforeChipsClosed(chip.text.toString(), this)
					val itemCount = itemView.findViewById<ChipGroup>(R.id.chipGroup).childCount
					if (itemCount > 1) {
						itemView.findViewById<ChipGroup>(R.id.chipGroup).removeView(chip)
					}
				}
			}
			chip.setOnClickListener(onClick)
			itemView.findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
		}
	}
}
