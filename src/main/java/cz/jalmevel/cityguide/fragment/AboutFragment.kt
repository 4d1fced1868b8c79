/*
 * Shows the app name and the installed version as widgets on the shared list screen.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** The version name of the installed app. */
internal fun appVersion(): String =
    appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""

/**
 * O aplikaci: název a verze.
 */
class AboutFragment : BaseDynamicWidgetFragmentV2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so that prepareNavigation, run later from onActivityCreated, puts it in
        // the toolbar.
        sectionTitle = getString(R.string.about_app)
    }

    override fun showData() {
        // Each call replaces the whole model, and before an adapter exists nothing happens.
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.detailHeaderWidget(R.string.app_name))
            // A null versionName shows as an empty version.
            add(W.baseTextWidget(getString(R.string.version_STRING_ARG, appVersion())))
        })
    }
}
