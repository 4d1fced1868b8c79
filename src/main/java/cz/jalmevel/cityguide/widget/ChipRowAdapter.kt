/*
 * Shows a filter tree's active filters as a vertical list of rows, one per group, each with a
 * title and a ChipGroup of closable chips. The groups are read once, at construction, from
 * activeFiltersGrouped, so the adapter shows a snapshot of them. ChipsWidgetX makes a new adapter
 * on every bind. Closing a chip unchecks that filter in the tree, and tapping a chip calls the
 * tree's filtering callback.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.FilterLevel
import cz.jalmevel.cityguide.FilterX
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible

// ────────────────────────  ADAPTÉR  ────────────────────────
class ChipRowAdapter(val tree: ItemFilterTreeX) : RecyclerView.Adapter<ChipRowAdapter.ViewHolder>() {

    /**
     * Each pair is a row title and that row's filters. The item count and every bound row come
     * from this list.
     */
    private val filters: List<Pair<String, List<FilterX>>> = tree.activeFiltersGrouped

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleText)
        val group: ChipGroup = view.findViewById(R.id.chipGroup)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.widget_chips_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = filters.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Visibility is set on every bind because holders are recycled between rows.
        viewHolder.titleTextView.visible(filters.size > 1) //hide header if there is only one line of chips
        viewHolder.titleTextView.text = filters[position].first
        update(viewHolder.group, filters[position].second)
    }

    // ───────── pomocná metoda ─────────
    private fun update(group: ChipGroup, list: List<FilterX>) {
        // A recycled holder still holds the previous row's chips, so they are removed before the
        // new ones are added.
        group.removeAllViews()
        // Evaluated once per row rather than once per chip.
        val anyLevel3 = tree.anyLevel3()
        list.forEach { entry ->
            val chip = Chip(group.context).apply {
                text = entry.text
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    tree.setCheckedValue(entry, false)
                }
                setOnClickListener {
                    tree.onFilteringCallback()
                }
                // When the tree has any level-3 filter, second-level chips are drawn outlined to
                // set them apart: a white fill, plus a 1dp stroke and close icon in the settings'
                // primary colour. Otherwise every chip keeps the default style.
                if(anyLevel3 && (entry.level == FilterLevel.SECOND)) {
                    val primaryColor = tree.settings.primaryColor
                    chipBackgroundColor = ColorStateList.valueOf(Color.WHITE)
                    closeIconTint = ColorStateList.valueOf(primaryColor)
                    chipStrokeColor = ColorStateList.valueOf(primaryColor)
                    chipStrokeWidth = getDp(1f)
                }
            }
            group.addView(chip)
        }
    }
}
