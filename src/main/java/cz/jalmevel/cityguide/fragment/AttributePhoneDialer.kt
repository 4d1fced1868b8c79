/*
 * Click listener for phone attributes that builds a dial intent from the attribute value and
 * launches it through the model's startSafe with the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

/**
 * Dials the attribute's phone number.
 */
internal class AttributePhoneDialer(private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// The value must be non-null; otherwise the !! assertion throws NullPointerException on
		// click.
		model.startSafe(fragment, IntentUtils.callPhoneNumber(attribute.value!!))
	}
}
