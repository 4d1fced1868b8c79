// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): keeps sources, layers and images in memory, loads no style document.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

/** Runtime sources, layers (bottom first) and images of one loaded style. */
class Style internal constructor(private val builder: Builder) {

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    private val sources = LinkedHashMap<String, Source>()
    internal val layers = ArrayList<Layer>()
    private val images = HashMap<String, Bitmap>()

    var isFullyLoaded = false
        internal set
    val uri: String get() = builder.uri ?: ""

    @Deprecated("as in the SDK", ReplaceWith("uri"))
    val url: String get() = uri

    /** The name in the style document; the stand-in loads no document and names the style by its uri. */
    val name: String? get() = builder.uri

    /** Like the SDK, a source id may be added once. */
    fun addSource(source: Source) {
        // A duplicate id throws IllegalStateException here, whereas the SDK throws
        // CannotAddSourceException.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    /** Like the SDK, a layer id may be added once; a new layer goes on top. */
    fun addLayer(layer: Layer) {
        // A duplicate id throws IllegalStateException here, whereas the SDK throws
        // CannotAddLayerException.
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layers.add(layer)
    }

    fun getLayer(id: String): Layer? = layers.find { it.id == id }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(id: String): Bitmap? = images[id]
}
