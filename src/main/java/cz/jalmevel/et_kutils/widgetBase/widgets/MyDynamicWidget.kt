/*
 * Base model for list rows, together with its holder type. Each widget carries ids for diffing,
 * look and accessibility settings that bindDefault applies, and a hash that areContentsTheSame
 * compares. MyNoIdDynamicWidget assigns ids from a counter shared by all subclasses.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.Defaults

/**
 * Jeden řádek seznamu: widget je model, adaptér podle [viewLayoutId] vytvoří view a zavolá
 * [bindDefault] a [bind].
 */
abstract class MyDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder>(val idLong: Long, val idString: String) {

    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    @get:LayoutRes
    abstract val viewLayoutId: Int

    var bgColorRes: Int? = null
    /**
     * JvmName renames the generated property setter so it doesn't clash on the JVM with the
     * explicit function of the same signature below; the other renamed setters follow the same
     * pattern.
     */
    @set:JvmName("setPaddingLeftPxProp")
    var paddingLeftPx: Int? = null
    @set:JvmName("setPaddingTopPxProp")
    var paddingTopPx: Int? = null
    @set:JvmName("setPaddingRightPxProp")
    var paddingRightPx: Int? = null
    @set:JvmName("setPaddingBottomPxProp")
    var paddingBottomPx: Int? = null

    /**
     * Popis akce kliknutí pro čtečku obrazovky.
     */
    @set:JvmName("setAccessibilityClickTextProp")
    var accessibilityClickText: String? = null
    var accessibilityIsHeader: Boolean = false
    @set:JvmName("setAccessibilityContentDescriptionProp")
    var accessibilityContentDescription: String? = null

    /**
     * Hodnota pro porovnání obsahu při diffu, viz [getHash].
     */
    var hashForDiff: String? = null

    @set:JvmName("setOnClickListenerProp")
    var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    fun setAccessibilityClickText(text: String?) {
        accessibilityClickText = text
    }

    fun setAccessibilityContentDescription(text: String?) {
        accessibilityContentDescription = text
    }

    fun setPaddingLeftPx(px: Int?) {
        paddingLeftPx = px
    }

    fun setPaddingTopPx(px: Int?) {
        paddingTopPx = px
    }

    fun setPaddingRightPx(px: Int?) {
        paddingRightPx = px
    }

    fun setPaddingBottomPx(px: Int?) {
        paddingBottomPx = px
    }

    abstract fun bind(holder: VH)

    /**
     * Výchozí pozadí, odsazení, klik a přístupnost řádku.
     */
    open fun bindDefault(holder: VH) {
        val view = holder.itemView
        // bgColorRes is a color resource id resolved through the view's context, and only the
        // state list's default color is used.
        view.setBackgroundColor(AppCompatResources.getColorStateList(view.context, bgColorRes ?: Defaults.backgroundColor).defaultColor)
        // Each side falls back to its own Defaults value, so setting only the top padding keeps
        // the default left, right and bottom.
        view.setPadding(paddingLeftPx ?: Defaults.paddingLeft,
                paddingTopPx ?: Defaults.paddingTop,
                paddingRightPx ?: Defaults.paddingRight,
                paddingBottomPx ?: Defaults.paddingBottom)
        view.setOnClickListener(onClickListener)
        // View.setOnClickListener makes the view clickable even for a null listener, so
        // clickability is set afterwards; a recycled row thus drops the previous widget's
        // clickability.
        view.isClickable = onClickListener != null
        // Assigned even when null, so a recycled view loses the previous description.
        view.contentDescription = accessibilityContentDescription
        ViewCompat.setAccessibilityHeading(view, accessibilityIsHeader)
        ViewCompat.replaceAccessibilityAction(view, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                accessibilityClickText, null)
    }

    open fun getHash(): String? = hashForDiff

    /**
     * Two widgets of the same class with no hashForDiff compare equal (null == null), so the diff
     * treats them as unchanged and doesn't rebind them.
     */
    open fun <W : MyDynamicWidget<VH>> areContentsTheSame(toCompare: W): Boolean =
            toCompare.javaClass == javaClass && toCompare.getHash() == getHash()
}

/**
 * Widget, který si id přiděluje sám.
 */
abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> private constructor(id: Long) :
        MyDynamicWidget<VH>(id, id.toString()) {
    /**
     * Each instance takes the next counter value: the first gets -1000, the next -1001, and so on;
     * idString is the same number as text, for example "-1000".
     */
    constructor() : this(nextId--)

    companion object {
        private var nextId = -1000L
    }
}
