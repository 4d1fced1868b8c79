package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp

/** Marker bitmaps for the maps and the hand-over to a navigation app. */
object MapUtils {

    /** The container types of a MAP_CONTAINER value ("PAPER GLASS" -> [PAPER, GLASS]). */
    fun getContainersTypeFromStringValue(value: String): List<String> = value.split(" ").filter { it.isNotBlank() }

    fun getBasicMarkerBitmap(activity: FragmentActivity, item: Item, iconUrl: String?, @ColorInt color: Int): Bitmap? =
        markerBitmap(iconUrl, color)

    fun getBasicMarkerBitmap(activity: FragmentActivity, item: MPItem, iconUrl: String?, @ColorInt color: Int): Bitmap? =
        markerBitmap(iconUrl, color)

    fun getStringBitmap(activity: FragmentActivity, text: String, @ColorRes bg: Int, @ColorRes textColor: Int = R.color.white): Bitmap =
        textBitmap(text, ContextCompat.getColor(activity, bg), ContextCompat.getColor(activity, textColor))

    fun getStringBitmapFromColor(activity: FragmentActivity, text: String, @ColorInt color: Int): Bitmap =
        textBitmap(text, color, Color.WHITE)

    /** The initials of the container types on gray, e.g. [PAPER, GLASS] -> "P G". */
    fun getContainerBitmap(containers: List<String>): Bitmap? =
        containers.takeIf { it.isNotEmpty() }?.let {
            textBitmap(it.joinToString(" ") { type -> type.take(1) }, ContextCompat.getColor(appContext, R.color.gray_darker), Color.WHITE)
        }

    /** Opens a map app at the point, labelled with [title]; [appName] titles the app chooser. */
    fun navigateToMap(context: Context, latitude: Double, longitude: Double, appName: String, title: String) {
        val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(title)})")
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), appName))
    }

    /** A pin: a circle of [color] over a point, with the white icon in it. */
    private fun markerBitmap(iconUrl: String?, @ColorInt color: Int): Bitmap {
        val size = getDp(32)
        val bitmap = Bitmap.createBitmap(size, size + size / 4, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawPath(Path().apply {
            moveTo(size * 0.3f, size * 0.8f); lineTo(size / 2f, size * 1.25f); lineTo(size * 0.7f, size * 0.8f); close()
        }, paint)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        iconUrl?.takeIf { it.isNotBlank() }?.let { Icon(it, Color.WHITE).drawable }?.let {
            val inset = size / 5
            it.setBounds(inset, inset, size - inset, size - inset)
            it.draw(canvas)
        }
        return bitmap
    }

    /** [text] in [fg] on a box of [bg]. */
    private fun textBitmap(text: String, @ColorInt bg: Int, @ColorInt fg: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fg; textSize = getDp(14).toFloat(); isFakeBoldText = true; textAlign = Paint.Align.CENTER
        }
        val height = getDp(24)
        val width = maxOf(height, paint.measureText(text).toInt() + 2 * getDp(6))
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(bg)
            Canvas(this).drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }
}

object Bitmaps {
    /** The marker with a small arrow beside it: pointing left at 0 [degrees], turned clockwise (heading + 90). */
    fun mergePinDirection(bitmap: Bitmap, degrees: Float): Bitmap? {
        val arrow = getDp(6)
        val side = maxOf(bitmap.width, bitmap.height) + 2 * arrow
        val merged = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(merged)
        canvas.drawBitmap(bitmap, (side - bitmap.width) / 2f, (side - bitmap.height) / 2f, null)
        canvas.rotate(degrees, side / 2f, side / 2f)
        canvas.drawPath(Path().apply {
            moveTo(0f, side / 2f); lineTo(arrow.toFloat(), side / 2f - arrow); lineTo(arrow.toFloat(), side / 2f + arrow); close()
        }, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK })
        return merged
    }
}
