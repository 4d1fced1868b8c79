/*
 * Opens an outside link in a custom tab tinted with the primary colour, hosted by the navigator's
 * current activity.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

object NavUtils {

    /**
     * Odkaz, který aplikace nezná jako sekci, se otevře mimo ni (custom tab).
     */
    fun openLinkInNewActivity(navigator: NavigationController, url: String) {
        ChromeTabUtils.launch(url, appContext.getETColor(R.color.primaryEtColor), navigator.activity)
    }
}
