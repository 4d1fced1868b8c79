package cz.jalmevel.cityguide.utils

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.view.animation.LinearInterpolator
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import cz.jalmevel.et_kutils.appContext

/** A refresh icon that spins while a refresh runs. */
class EtAnimator(@DrawableRes private val drawableRes: Int) {

    private val drawable: Drawable? by lazy {
        ContextCompat.getDrawable(appContext, drawableRes)?.let {
            RotateDrawable().apply { drawable = it; fromDegrees = 0f; toDegrees = 360f }
        }
    }

    private val animator by lazy {
        ValueAnimator.ofInt(0, 10000).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { drawable?.level = it.animatedValue as Int }
        }
    }

    fun getRefreshDrawable(): Drawable? = drawable

    fun startRefreshAnimation() = animator.start()

    fun stopRefreshAnimation() {
        animator.cancel()
        drawable?.level = 0
    }
}
