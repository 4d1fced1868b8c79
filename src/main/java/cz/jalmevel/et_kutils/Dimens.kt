/*
 * Converts dp and sp to pixels using the density from appContext's display metrics. The density is
 * read on every call, so appContext must be set first.
 */
package cz.jalmevel.et_kutils

import android.util.TypedValue
import kotlin.math.roundToInt

private val density: Float get() = appContext.resources.displayMetrics.density

/**
 * dp na px.
 */
fun getDp(dp: Int): Int = (dp * density).roundToInt()

/**
 * The Float and Double versions are not rounded. At density 2.75, 5 dp gives 13.75 here but 14
 * from the Int version.
 */
fun getDp(dp: Float): Float = dp * density

fun getDp(dp: Double): Double = dp * density

@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

val Int.dp: Int
    @JvmName("intDp") get() = getDp(this)

val Float.dp: Float
    @JvmName("floatDp") get() = getDp(this)

/**
 * Převody mezi px, dp a sp.
 */
object DisplayUtils {

    fun pxToDp(px: Int): Float = px / density

    fun dpToPx(dp: Float): Float = dp * density

    // The sp conversion also applies the user's font scale, so it can differ from dpToPx.
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, appContext.resources.displayMetrics)
}
