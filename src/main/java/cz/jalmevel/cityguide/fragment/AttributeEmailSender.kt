/*
 * Click listener that opens an email composer addressed to the attribute's value.
 * IntentUtils.sendEmail builds the intent, and the model's startSafe launches it with the owning
 * fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

internal class AttributeEmailSender(private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// The value is passed without a non-null assertion, so a null value reaches sendEmail
		// unchanged.
		model.startSafe(fragment, IntentUtils.sendEmail(attribute.value))
	}
}
