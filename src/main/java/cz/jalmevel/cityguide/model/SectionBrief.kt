/*
 * A Room result class holding a Section row and its controls, each control already carrying its
 * options.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Section

/**
 * A section with its controls, without items: what a screen needs to open it.
 * Passed in bundles under "BUNDLE_KEY_SECTION" (as is [SectionFull]).
 */
open class SectionBrief : Section() {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = Control::class)
    var controls: List<ControlFull> = emptyList()

    /** A copy of the same class. */
    open fun clone(): SectionBrief = SectionBrief().also { it.copyFrom(this); it.controls = controls }
}
