/*
 * Click callback that opens the section view pager when the parent section title is "Aktuality",
 * and otherwise opens the item's detail with the section color.
 */
package cz.jalmevel.cityguide

import android.graphics.Color
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

internal class ResolveClickAction(private val parentSection: SectionFull?, private val nc: NavigationController?, private val item: ItemFull): () -> Unit  {
    override operator fun invoke() {

        var color: Int? = null
        // A section color of "FF0000" parses as "#FF0000"; a color that cannot be parsed or is
        // missing leaves color null.
        try { color = Color.parseColor("#${parentSection?.color}") } catch (e: Exception) {}
        when (parentSection?.title) {
            "Aktuality" ->
                nc?.navigateToSectionViewPager(item.guid, parentSection)
            else ->
                nc?.navigateToDetail(itemGuid = item.guid, sectionColor = color)
        }

    }
}
