/*
 * Click handler that opens a PromoDialog for a single promo code as a child dialog of the detail
 * fragment, so the dialog belongs to that fragment's fragment manager.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

class PromoDialogOpener(
    private val promoValue: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Shown through the child fragment manager under the tag promo_dialog, carrying
        // promoValue.
        PromoDialog.newInstance(promoValue).show(fragment.childFragmentManager, "promo_dialog")
    }
}
