/*
 * Global styling that BlockRenderer copies into each new text widget, so later changes reach only
 * widgets built afterwards.
 */
package cz.jalmevel.et_kutils.html.utils

import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.Defaults

/**
 * Vzhled textových bloků z [BlockRenderer].
 */
object BlockConfig {
    var lineSpacing: Float = 1f
    @ColorRes
    var textColor: Int = Defaults.textColor
}
