/*
 * Acts as a two-float callback that adds a map button to a detail's widget list. The label is the
 * item's place or a fallback text, and the icon is tinted with the section colour. A click opens
 * the fragment's map for the item under its title.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

/**
 * Implements Function2 so it can be passed wherever a (Float, Float) -> Unit is expected.
 */
class MapButtonAdder(
    private val model: MyDynamicWidgetListModel,
    private val isGPX: Boolean,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : Function2<Float, Float, Unit> {
    override fun invoke(latitude: Float, longitude: Float) {
        // The button is skipped only when isGPX is set and place is empty; a null place counts as
        // non-empty here.
        if (!isGPX || (item.place?.isNotEmpty() ?: true)) {
            // A blank place, or one equal to the title, falls back to the show_on_map string so
            // the title isn't shown twice.
            val address = if (item.place != null && !item.place.isNullOrBlank() && item.place != item.title) {
                // Trimmed only for the label; the title check above uses the untrimmed place, so a
                // place "Main St " still differs from a title "Main St".
                item.place!!.trim()
            } else {
                appContext.getString(R.string.show_on_map)
            }
            // Untitled items use target_kutils as map title.
            val mapTitle = item.title ?: appContext.getString(R.string.target_kutils)

            // Each call adds another button, because the model is never cleared here.
            model.add(W.basicButtonWidget().apply {
                iconUrl = "assets://poi"
                tintColor = fragment.sectionColor
                textColor = EtColorRes(R.color.gray_darker)
                title = address
                accessibilityClickText = fragment.getString(R.string.access_show_map)
                onClickListener = View.OnClickListener { fragment.showMap(mapTitle, item) }
            })
        }
    }
}
