// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): camera values and updates, computed in memory.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection
import kotlin.math.log2
import kotlin.math.min

/** Where the map looks; a null target keeps the current one when applied. */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {
    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"

    /**
     * Only target and zoom can be set here, whereas the SDK's builder also sets bearing and tilt.
     */
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0

        constructor(position: CameraPosition) : this() {
            target = position.target
            zoom = position.zoom
        }

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** Turns the current map state into the camera to move to. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapboxMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the bounds and picks the largest zoom at which they fit the map view less the padding. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val dx = (Projection.x(bounds.longitudeEast) - Projection.x(bounds.longitudeWest)) * Projection.TILE
        val dy = (Projection.y(bounds.latitudeSouth) - Projection.y(bounds.latitudeNorth)) * Projection.TILE
        val w = map.projection.width - 2.0 * padding
        val h = map.projection.height - 2.0 * padding
        val zoom = if (w > 0 && h > 0 && (dx > 0 || dy > 0)) {
            log2(min(if (dx > 0) w / dx else Double.MAX_VALUE, if (dy > 0) h / dy else Double.MAX_VALUE))
                .coerceIn(0.0, MapboxMap.MAX_ZOOM)
        } else map.cameraPosition.zoom
        val centre = LatLng(
            Projection.lat((Projection.y(bounds.latitudeNorth) + Projection.y(bounds.latitudeSouth)) / 2),
            (bounds.longitudeEast + bounds.longitudeWest) / 2
        )
        CameraPosition(centre, zoom)
    }
}
