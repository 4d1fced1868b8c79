// Stand-in for the Mapbox Maps SDK v9 location component (not served by any registry): remembers the last fix, draws no puck.
package com.mapbox.mapboxsdk.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.mapboxsdk.maps.Style

/** Once activated, [lastKnownLocation] is the platform's newest last known fix. */
class LocationComponent internal constructor() {
    var isLocationComponentActivated = false
        private set
    /**
     * It can be set before activation here, whereas the SDK throws when the component has not been
     * activated.
     */
    var isLocationComponentEnabled = false
    var lastKnownLocation: Location? = null
        private set

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        isLocationComponentActivated = true
        val lm = options.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lastKnownLocation = try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}

class LocationComponentActivationOptions private constructor(val context: Context, val style: Style) {
    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }

    class Builder(private val context: Context, private val style: Style) {
        fun build() = LocationComponentActivationOptions(context, style)
    }
}
