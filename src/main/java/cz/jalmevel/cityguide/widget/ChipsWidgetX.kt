/*
 * Shows the active filters of an ItemFilterTreeX as rows of chips in a vertical RecyclerView.
 * update stores the tree and re-binds the last holder. bind sets a new layout manager and a new
 * ChipRowAdapter every time, so the rows match the tree's active groups at that moment.
 */
package cz.jalmevel.cityguide.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ChipsWidgetX: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
	override val viewLayoutId: Int = R.layout.widget_chips_x
	private var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
	/**
	 * update must run before the first bind; reading this lateinit property unset throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var filterTree: ItemFilterTreeX

	fun update(filterTree: ItemFilterTreeX) {
		this.filterTree = filterTree
		lastHolder?.let { bind(it) }
	}

	override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
		lastHolder = holder
		val itemView = holder.itemView
		val rvChipGroups: RecyclerView =
			itemView.findViewById(R.id.rvChipGroups)
		rvChipGroups.layoutManager = LinearLayoutManager(rvChipGroups.context, RecyclerView.VERTICAL, false)
		rvChipGroups.adapter = ChipRowAdapter(filterTree)
	}

}
