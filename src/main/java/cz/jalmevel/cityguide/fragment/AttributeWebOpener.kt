/*
 * Click listener that opens the attribute's value as a web address in a Chrome tab tinted with the
 * fragment's section colour.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

internal class AttributeWebOpener(private val attribute: Attribute, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : View.OnClickListener {
	override fun onClick(view: View) {
		// The value must be non-null, and requireActivity throws IllegalStateException when the
		// fragment is not attached to an activity.
		ChromeTabUtils.launch(attribute.value!!, fragment.sectionColor, fragment.requireActivity())
	}
}
