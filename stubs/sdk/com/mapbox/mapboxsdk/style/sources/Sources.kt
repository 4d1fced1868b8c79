// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): GeoJSON sources keep a copy of their features in memory.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry

abstract class Source(val id: String)

/** Like the SDK, takes a snapshot of the data given: later edits of those objects need another setGeoJson. */
class GeoJsonSource @JvmOverloads constructor(id: String, features: FeatureCollection? = null) : Source(id) {
    /** Stand-in only: the data last set. */
    var featureCollection: FeatureCollection? = null
        private set

    init {
        setGeoJson(features)
    }

    fun setGeoJson(features: FeatureCollection?) {
        featureCollection = features?.let { FeatureCollection.fromJson(it.toJson()) }
    }

    fun setGeoJson(geometry: Geometry) = setGeoJson(FeatureCollection.fromFeature(Feature.fromGeometry(geometry)))
}
