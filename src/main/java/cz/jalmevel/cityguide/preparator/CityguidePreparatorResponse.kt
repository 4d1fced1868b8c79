package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.model.SectionFull

/**
 * A parsed feed: its sections with their controls and items.
 */
class CityguidePreparatorResponse(val sections: List<SectionFull>)
