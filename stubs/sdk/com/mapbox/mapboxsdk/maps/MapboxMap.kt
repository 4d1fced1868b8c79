// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): keeps the camera, style and click listeners in memory, draws nothing.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * The map of one [MapView]. Camera moves apply at once; a style set with [setStyle] becomes
 * loaded in a task posted to the main looper, then the style callbacks and the view's
 * style listeners run, in that order.
 */
class MapboxMap internal constructor(private val mapView: MapView) {

    companion object {
        const val MAX_ZOOM = 25.5

        /** Half the side of the square around a point feature that counts as a hit, in px. */
        internal const val HIT_PX = 24f
    }

    interface CancelableCallback {
        fun onCancel()
        fun onFinish()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = ArrayList<OnMapClickListener>()
    private val styleCallbacks = ArrayList<Style.OnStyleLoaded>()
    private var loading: Style? = null

    /** The loaded style; null while a style is loading. */
    var style: Style? = null
        private set
    /**
     * These flags are only stored and nothing reads them, whereas the SDK applies them to gestures
     * and to the drawn logo and attribution.
     */
    val uiSettings = UiSettings()
    val projection = Projection(mapView, this)
    val locationComponent = LocationComponent()

    var cameraPosition = CameraPosition(LatLng(), 0.0)
        set(value) {
            field = CameraPosition(value.target ?: field.target, value.zoom.coerceIn(0.0, MAX_ZOOM))
        }

    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: styleCallbacks.add(onStyleLoaded)
    }

    @JvmOverloads
    fun setStyle(builder: Style.Builder, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val next = Style(builder)
        style = null
        loading = next
        onStyleLoaded?.let { styleCallbacks.add(it) }
        mapView.main.post {
            if (loading !== next || mapView.destroyed) return@post
            next.isFullyLoaded = true
            style = next
            styleCallbacks.toList().also { styleCallbacks.clear() }.forEach { it.onStyleLoaded(next) }
            mapView.styleLoaded()
        }
    }

    @JvmOverloads
    fun moveCamera(update: CameraUpdate, callback: CancelableCallback? = null) {
        update.getCameraPosition(this)?.let { cameraPosition = it }
        // onCancel is never called here because a move cannot be cut short, whereas the SDK calls
        // it when another camera move or a gesture interrupts an animation.
        callback?.onFinish()
    }

    /** Nothing is drawn, so the camera jumps to its end position at once. */
    @JvmOverloads
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300, callback: CancelableCallback? = null) =
        moveCamera(update, callback)

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) = moveCamera(update, callback)

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    /**
     * The point features of the named layers' GeoJSON sources (all layers when none are named)
     * whose position lies within [HIT_PX] of [point], top layer first, nearest first within a layer.
     */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        return style.layers.asReversed().filter { layerIds.isEmpty() || it.id in layerIds }.flatMap { layer ->
            (style.getSource(layer.sourceId) as? GeoJsonSource)?.featureCollection?.features().orEmpty()
                .mapNotNull { f ->
                    val p = (f.geometry() as? Point)?.let { projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) }
                    if (p != null && abs(p.x - point.x) <= HIT_PX && abs(p.y - point.y) <= HIT_PX) f to hypot(p.x - point.x, p.y - point.y) else null
                }.sortedBy { it.second }.map { it.first }
        }
    }

    /** Stand-in only: a tap on the map at [point]; the click listeners run in order until one consumes it. */
    fun clickForTest(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }
}

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
}

/** Web-Mercator projection of the current camera onto the map view, 512 px tiles. */
class Projection internal constructor(private val mapView: MapView, private val map: MapboxMap) {
    internal val width get() = mapView.width
    internal val height get() = mapView.height

    fun toScreenLocation(latLng: LatLng): PointF {
        val target = map.cameraPosition.target ?: LatLng()
        val scale = TILE * 2.0.pow(map.cameraPosition.zoom)
        return PointF(
            ((x(latLng.longitude) - x(target.longitude)) * scale + width / 2.0).toFloat(),
            ((y(latLng.latitude) - y(target.latitude)) * scale + height / 2.0).toFloat()
        )
    }

    internal companion object {
        const val TILE = 512.0

        /** Mercator x of a longitude, 0..1 across the world. */
        fun x(longitude: Double) = (longitude + 180) / 360

        /** Mercator y of a latitude, 0 at the north edge, 1 at the south edge. */
        fun y(latitude: Double): Double {
            val lat = latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
            return (1 - ln(tan(PI / 4 + lat / 2)) / PI) / 2
        }

        fun lat(y: Double) = atan(sinh(PI * (1 - 2 * y))) * 180 / PI
    }
}
