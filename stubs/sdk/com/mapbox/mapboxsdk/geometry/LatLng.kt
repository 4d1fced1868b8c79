// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): plain coordinate and bounds values.
package com.mapbox.mapboxsdk.geometry

/** A position in degrees. */
class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0) {
    /**
     * Neither the constructor nor the setters check anything here, whereas the SDK throws
     * IllegalArgumentException for NaN and for latitudes beyond ±90.
     */
    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "LatLng(latitude=$latitude, longitude=$longitude)"
}

/** The smallest box holding the included positions. */
class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    val center get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng) = apply { points.add(latLng) }
        fun includes(latLngs: List<LatLng>) = apply { points.addAll(latLngs) }

        /** Like the SDK, needs at least two positions. */
        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}
