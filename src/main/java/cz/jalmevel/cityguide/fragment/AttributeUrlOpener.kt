/*
 * No-argument callback, implementing () -> Unit rather than a view listener, that resolves the
 * attribute's url and opens it in a Chrome tab. When no url resolves, it shows a diagnostic dialog
 * only in dev or debug builds.
 */
package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import kotlin.jvm.internal.Ref

/**
 * Opens the attribute's URL in a Chrome tab; in dev or debug builds reports a missing URL in a dialog.
 */
internal class AttributeUrlOpener(private val attr: Attribute, private val attachments: List<*>, private val model: MyDynamicWidgetListModel, private val fragment: DetailFragment, private val item: ItemFull, private val mainImage: Ref.ObjectRef<*>, private val poiItems: List<*>) : () -> Unit {
	override fun invoke() {
		// When notBlank yields null, absolutizeUrlIfConfigured is skipped and urlToOpen stays
		// null; otherwise the url is passed through absolutizeUrlIfConfigured before it is
		// launched.
		val urlToOpen = attr.url.notBlank()?.let { absolutizeUrlIfConfigured(it) }
		if (urlToOpen != null) {
			// Unlike the other openers, no activity is passed; the tab colour comes from etColor
			// with primaryEtColor, called on the attachments list.
			ChromeTabUtils.launch(urlToOpen, attachments.etColor(R.color.primaryEtColor))
		} else if (DevPrefs.isDevOrDebug()) {
			// requireActivity throws IllegalStateException if the fragment is detached; the dialog
			// uses FilterDialogTheme and the attribute_has_no_url string.
			AlertDialog.Builder(fragment.requireActivity(), R.style.FilterDialogTheme).setMessage(appContext.getString(R.string.attribute_has_no_url)).create().show()
		}
	}
}
