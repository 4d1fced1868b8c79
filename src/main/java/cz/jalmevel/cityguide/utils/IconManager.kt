package cz.jalmevel.cityguide.utils

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.et_kutils.appContext
import java.io.IOException

enum class IconType { GENERAL }

enum class IconStateType {
    DEFAULT;

    companion object {
        /** Items that carry an icon of their own get the "opened" mark. */
        fun isOpenable(iconUrl: String?): Boolean = !iconUrl.isNullOrBlank()
    }
}

object IconManager {
    /**
     * Resolves "assets://NAME[?tint=RRGGBB]" to the asset NAME.png ("default" for a blank name),
     * tinted by [Icon.tint] or else by the url's tint. Other urls and missing assets give null.
     */
    fun drawableOf(icon: Icon): Drawable? {
        val uri = Uri.parse(icon.url)
        if (uri.scheme != "assets") return null
        val name = uri.authority?.takeIf { it.isNotBlank() } ?: "default"
        val drawable = try {
            appContext.assets.open("$name.png").use { BitmapDrawable(appContext.resources, BitmapFactory.decodeStream(it)) }
        } catch (e: IOException) {
            return null
        }
        (icon.tint ?: uri.getQueryParameter("tint")?.let { Color.parseColor("#$it") })?.let { drawable.setTint(it) }
        return drawable
    }
}
