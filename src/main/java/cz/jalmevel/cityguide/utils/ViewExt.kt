package cz.jalmevel.cityguide.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.DimenRes
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.et_kutils.appContext

object Floats {
    /** A float-valued dimen (`<item type="dimen" format="float">`). */
    fun get(@DimenRes id: Int): Float = TypedValue().also { appContext.resources.getValue(id, it, true) }.float
}

/** Thumb [color] when checked, [thumbOff] when not; track [trackOn] when checked, [trackOff] when not. */
fun SwitchCompat.tint(
    color: Int,
    thumbOff: Int = Color.parseColor("#ECECEC"),
    trackOn: Int = color,
    trackOff: Int = Color.parseColor("#5F6A6C")
) {
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    thumbTintList = ColorStateList(states, intArrayOf(color, thumbOff))
    trackTintList = ColorStateList(states, intArrayOf(trackOn, trackOff))
}
