/*
 * Click listener that parses a payment attribute's JSON value into payment info and navigates to a
 * QR code screen built from it.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

internal class PaymentQrClickListener(private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// A new TypeConvertors instance does the parsing on every click.
		val paymentInfo = TypeConvertors().paymentFromJson(attribute.value)
		// If the fragment has no navigator, the click is ignored; the second argument to
		// newInstance is always null here.
		fragment.navigator?.also { navigator -> navigator.navigate(QrCodeFragment.newInstance(paymentInfo, null)) }
	}
}
