/*
 * Follows a typed URL the way the app would. The button parses the text and lets
 * SchemeHandler.handleSpecials act on it first. Otherwise it navigates to the section fragment
 * built from the URL.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Vyzkoušení odkazu: zadanou adresu zpracuje [SchemeHandler.handleSpecials], jinak se otevře
 * obrazovka z [SchemeHandler.getSectionFragment].
 */
class DeeplinkDemoFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Prefilled with the bare scheme for editing.
     */
    private val urlEdit by lazy { W.getEditTextWidget(getString(R.string.url), "cityguide://") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.deeplink_demo)
    }

    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(urlEdit)
            add(formButton(getString(R.string.open_url), sectionColor) { open() })
        })
    }

    private fun open() {
        // A parse exception and a null result both end with the failure toast.
        val url = try {
            SchemeHandler.parseUrl(urlEdit.textValue.trim())
        } catch (e: Exception) {
            null
        } ?: return showToast(R.string.failed_to_open_target)
        if (SchemeHandler.handleSpecials(url, navigator)) return
        // A URL that maps to no fragment also shows the failure toast.
        SchemeHandler.getSectionFragment(parsedUrl = url)?.let { navigator.navigate(it) } ?: showToast(R.string.failed_to_open_target)
    }
}
