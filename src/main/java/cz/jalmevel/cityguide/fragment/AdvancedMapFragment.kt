/*
 * Map screen for one section that reuses SectionMapFragment's arguments.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Položky sekce na mapě sekce.
 */
class AdvancedMapFragment : SectionMapFragment() {
    companion object {
        /** [flag] is false at its only caller and changes nothing. */
        fun newInstance(section: SectionBrief, flag: Boolean) = AdvancedMapFragment().apply {
            // Copies the bundle from the parent factory; a null title becomes "" and no colour is
            // set.
            arguments = SectionMapFragment.newInstance(sectionGuid = section.guid, sectionTitle = section.title ?: "", sectionColor = null).arguments
        }
    }
}
