/*
 * Drawing and colour helpers, plus a connectivity check. doShadow draws a blurred, translucent
 * copy of a bitmap's alpha, then the bitmap itself over it, on a canvas enlarged by size on every
 * side. darken lowers the HSV value while keeping hue, saturation and alpha.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.annotation.ColorInt

object DrawableUtils {

    /**
     * [content] s ripple efektem při dotyku.
     */
    fun getRippleDrawable(@ColorInt rippleColor: Int, content: Drawable): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, null)
}

object BitmapUtils {

    /**
     * Obrázek s rozmazaným stínem šíře [size] px kolem; výsledek je o 2 * [size] větší.
     */
    fun doShadow(src: Bitmap, size: Int): Bitmap {
        // The canvas grows by size px on each side: a 100 x 50 bitmap with size 10 gives 120 x 70.
        val out = Bitmap.createBitmap(src.width + 2 * size, src.height + 2 * size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(100, 0, 0, 0)
            maskFilter = BlurMaskFilter(size.toFloat(), BlurMaskFilter.Blur.NORMAL)
        }
        // Both draws use the same offset, so the blurred shadow spreads evenly around the picture.
        // Alpha 100 of 255 keeps the shadow translucent.
        canvas.drawBitmap(src.extractAlpha(), size.toFloat(), size.toFloat(), shadowPaint)
        canvas.drawBitmap(src, size.toFloat(), size.toFloat(), null)
        return out
    }
}

object ColorsUtils {

    /**
     * Ztmaví barvu o [percent] % jasu.
     */
    @ColorInt
    fun darken(@ColorInt color: Int, percent: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Scales only the value component: percent 20 turns a value of 0.8 into 0.64.
        hsv[2] = hsv[2] * (100 - percent) / 100f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}

object NetworkUtils {

    fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities and so false. The check is for the internet
        // capability, not proof that traffic gets through.
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
