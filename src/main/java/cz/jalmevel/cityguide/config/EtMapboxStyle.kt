/*
 * Describes one map style; the default street style has only the Mapbox streets uri, which also
 * becomes its fullName.
 */
package cz.jalmevel.cityguide.config

import com.mapbox.mapboxsdk.maps.Style

/**
 * Styl mapy: buď [uri] stylu, nebo hotový [style].
 */
class EtMapboxStyle(val style: Style.Builder?, val uri: String?, val fullName: String? = uri, val isSatellite: Boolean = false) {

    companion object {
        val street = EtMapboxStyle(null, Style.MAPBOX_STREETS)
    }
}
