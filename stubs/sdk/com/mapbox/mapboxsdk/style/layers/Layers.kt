// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): layers only keep their source id and properties, nothing is styled.
package com.mapbox.mapboxsdk.style.layers

import com.mapbox.mapboxsdk.style.expressions.Expression

/** A named style property and its value. */
open class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    override fun toString() = "$name: $value"
}

/** A style layer drawing the features of source [sourceId]. */
abstract class Layer(val id: String, val sourceId: String) {
    private val props = LinkedHashMap<String, PropertyValue<*>>()
    val properties: Map<String, PropertyValue<*>> get() = props

    fun setProperties(vararg properties: PropertyValue<*>) = properties.forEach { props[it.name] = it }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

object Property {
    const val ICON_ANCHOR_BOTTOM = "bottom"
}

object PropertyFactory {
    @JvmStatic
    fun lineWidth(value: Float) = PropertyValue("line-width", value)

    /**
     * Keeps the int as given, whereas the SDK turns the colour into an rgba string.
     */
    @JvmStatic
    fun lineColor(color: Int) = PropertyValue("line-color", color)

    @JvmStatic
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)

    @JvmStatic
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)

    @JvmStatic
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)

    @JvmStatic
    fun iconSize(value: Expression) = PropertyValue("icon-size", value)
}
