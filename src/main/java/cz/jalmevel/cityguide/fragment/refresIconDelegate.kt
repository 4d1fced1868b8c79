/*
 * Implementers animate from startAnimation until a matching stopAnimation call.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Ikona obnovení v toolbaru mapy: točí se, dokud se načítají data.
 */
interface refresIconDelegate {
    fun startAnimation()
    fun stopAnimation()
}
