/*
 * Click listener that shares an attribute's value as plain text by wrapping an ACTION_SEND intent
 * in a system chooser started directly from the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.view.View

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

internal class AttributeShareClickListener(private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		val intent = Intent().apply {
			// With ACTION_SEND and type text/plain, only apps that accept plain text are offered,
			// and EXTRA_TEXT carries the raw value.
			this.action = Intent.ACTION_SEND
			this.type = "text/plain"
			this.putExtra(Intent.EXTRA_TEXT, attribute.value)
		}
		// createChooser makes the user pick a target app each time instead of a default one; its
		// title is a literal string, not a resource.
		fragment.startActivity(Intent.createChooser(intent, "Sdílet pomocí"))
	}
}
