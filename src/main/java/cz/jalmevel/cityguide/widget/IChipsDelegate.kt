/*
 * Lets a chips widget's owner react, given the chip's text, before the chip closes.
 */
package cz.jalmevel.cityguide.widget

/**
 * Told by [ChipsWidget] before a chip is closed.
 */
interface IChipsDelegate {
    fun beforeChipsClosed(text: String, widget: ChipsWidget)
}
