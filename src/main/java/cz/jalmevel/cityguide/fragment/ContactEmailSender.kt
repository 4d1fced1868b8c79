/*
 * Click listener that builds an email intent to the contact's value with IntentUtils.sendEmail and
 * launches it through the model's startSafe with the owning fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

internal class ContactEmailSender(private val contact: Contact, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// No non-null assertion is applied here, so a null value reaches sendEmail as it is.
		model.startSafe(fragment, IntentUtils.sendEmail(contact.value))
	}
}
