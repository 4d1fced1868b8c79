/*
 * Extends SectionBrief with the section's items, so Room can load a whole section tree as one
 * result.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item

/**
 * A section with its controls and items.
 */
class SectionFull : SectionBrief() {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Item::class)
    var items: List<ItemFull> = emptyList()

    /** Takes every field of [other]. */
    fun updateFrom(other: SectionFull) {
        copyFrom(other)
        controls = other.controls
        items = other.items
    }

    /**
     * The copy shares the controls and items lists with the original instead of copying them.
     */
    override fun clone(): SectionFull = SectionFull().also { it.updateFrom(this) }

    /**
     * Calls SectionBrief's clone, so the result leaves out the items.
     */
    fun toBrief(): SectionBrief = super.clone()
}
