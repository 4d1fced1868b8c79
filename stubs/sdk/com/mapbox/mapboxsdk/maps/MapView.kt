// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): an empty view that owns one in-memory MapboxMap, draws nothing.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/** Delivers its map through [getMapAsync]; the lifecycle calls only matter for [onDestroy], which stops deliveries. */
open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val map = MapboxMap(this)
    private val styleListeners = ArrayList<OnDidFinishLoadingStyleListener>()
    internal val main = Handler(Looper.getMainLooper())
    internal var destroyed = false
        private set

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishLoadingStyleListener {
        fun onDidFinishLoadingStyle()
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    /**
     * Only marks the view as destroyed, whereas the SDK also releases its renderer and native map.
     */
    fun onDestroy() {
        destroyed = true
    }

    /** Posts the map to the main looper, as the SDK does once the renderer is up. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    /** The stand-in loads nothing over the network, so loading never fails and the listener is not kept. */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {}

    fun addOnDidFinishLoadingStyleListener(listener: OnDidFinishLoadingStyleListener) {
        styleListeners.add(listener)
    }

    internal fun styleLoaded() = styleListeners.toList().forEach { it.onDidFinishLoadingStyle() }
}

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
