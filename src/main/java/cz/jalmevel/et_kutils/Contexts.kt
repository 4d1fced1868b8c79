/*
 * Small helpers over Android contexts: colours and drawables from resources, view visibility,
 * toasts and two confirmation dialogs. The etColor and etDrawable forms ignore their receiver and
 * resolve everything through appContext. They therefore work without a view or activity, but they
 * see only the application's configuration.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment

/**
 * Kontext aplikace (stejný jako [appContext]).
 */
fun getAppContext(): Context = appContext

/**
 * Barva z resource, [alpha] 0..1 násobí její průhlednost.
 */
@ColorInt
fun getETColor(context: Context, @ColorRes id: Int, alpha: Float = 1f): Int {
    val color = ContextCompat.getColor(context, id)
    // alpha scales the colour's own alpha: an opaque colour with alpha 0.5 gets 127. Exactly 1
    // returns the colour unchanged.
    return if (alpha == 1f) color else ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha).toInt())
}

/**
 * Same as getETColor without the alpha factor, resolved against this context.
 */
@ColorInt
@JvmName("getETColorExt")
fun Context.getETColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * Barva z resource aplikace; [receiver] jen určuje místo volání.
 */
@ColorInt
fun etColor(receiver: Any?, @ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

@ColorInt
@JvmName("etColorExt")
fun Any.etColor(@ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

/**
 * Drawable aplikace, volitelně obarvený [tintColor].
 */
fun etDrawable(receiver: Any?, @DrawableRes id: Int, tintColor: Int? = null): Drawable? =
    AppCompatResources.getDrawable(appContext, id)?.mutate()?.also { d ->
        tintColor?.let { DrawableCompat.setTint(d, it) }
    }

fun Context.getETDrawable(@DrawableRes id: Int): Drawable? = AppCompatResources.getDrawable(this, id)

fun Context.getETBitmap(@DrawableRes id: Int): Bitmap? = getETDrawable(id)?.toBitmap()

/**
 * Uses the view's own context rather than appContext.
 */
@ColorInt
fun View.color(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/**
 * Barva zadaná resource id (rozlišuje ho od hotové barvy).
 */
class EtColorRes(@ColorRes val res: Int)

/**
 * VISIBLE / GONE.
 */
fun View.visible(show: Boolean) {
    // GONE also removes the view from the layout, unlike INVISIBLE.
    visibility = if (show) View.VISIBLE else View.GONE
}

@JvmName("visibleView")
fun visible(view: View?, show: Boolean) {
    view?.visible(show)
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(text: String) {
    // Does nothing when the fragment has no context, such as when it is not attached.
    context?.toast(text)
}

/**
 * Dotaz Ano / Ne, [onYes] po potvrzení.
 */
fun Context.showYesNoDialog(title: String, text: String, onYes: (DialogInterface, Int) -> Unit) {
    // Only the positive button has a callback; the negative button just dismisses the dialog.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton(R.string.kutils_yes, onYes)
        .setNegativeButton(R.string.kutils_no, null)
        .show()
}

/**
 * Dotaz s tlačítky [okText] a Zrušit.
 */
fun Context.showOkCancelDialog(
    title: String,
    msg: String,
    onOk: (DialogInterface, Int) -> Unit,
    onCancel: ((DialogInterface, Int) -> Unit)? = null,
    okText: String = getString(android.R.string.ok)
) {
    // okText defaults to the platform OK string of this context. A null onCancel leaves the cancel
    // button closing the dialog with no callback.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(okText, onOk)
        .setNegativeButton(R.string.cancel, onCancel?.let { DialogInterface.OnClickListener(it) })
        .show()
}
