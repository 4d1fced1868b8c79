/*
 * Holds an icon's source URL, tint, type, state and optional set list; its drawable comes from
 * IconManager on every read.
 */
package cz.jalmevel.cityguide

import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.utils.IconManager
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.IconType

class Icon(url: String? = null, var tint: Int? = null, var type: IconType = IconType.GENERAL, var state: IconStateType = IconStateType.DEFAULT, var setList: List<String>? = null) {

    val url = if (url.isNullOrBlank()) "assets://default" else url

    val drawable: Drawable? get() = IconManager.drawableOf(this)

}
