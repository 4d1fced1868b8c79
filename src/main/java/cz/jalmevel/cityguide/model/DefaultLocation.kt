package cz.jalmevel.cityguide.model

/**
 * The map's starting point when there is no location fix, and a flag given with it by the config.
 */
data class DefaultLocation(val lat: Double, val lng: Double, val flag: Boolean)
