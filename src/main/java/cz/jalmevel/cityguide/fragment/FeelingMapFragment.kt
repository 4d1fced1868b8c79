/*
 * Shows a section on a SectionMapFragment, reusing the arguments its newInstance builds from the
 * section's guid and title, with no colour.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Položky sekce na mapě sekce.
 */
class FeelingMapFragment : SectionMapFragment() {
    companion object {
        fun newInstance(section: SectionBrief) = FeelingMapFragment().apply {
            arguments = SectionMapFragment.newInstance(sectionGuid = section.guid, sectionTitle = section.title ?: "", sectionColor = null).arguments
        }
    }
}
