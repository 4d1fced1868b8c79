/*
 * Link handler for a TextWidgetWithChromeTab. tel: links start a call intent, mailto: links start
 * an e-mail intent, and everything else opens in a Chrome custom tab coloured with the widget's
 * toolbar colour.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

class TextLinkOpener(
    private val widget: TextWidgetWithChromeTab
) : (String, Int) -> Boolean {
    /**
     * Always returns true, so every link counts as handled, including ones that failed to open.
     */
    override fun invoke(url: String, type: Int): Boolean {
        try {
            when {
                // Prefix checks are case-sensitive, so TEL:123 falls through to the custom tab
                // branch.
                url.startsWith("tel:") -> {
                    try {
                        // Drops the four-character scheme: tel:123456 dials 123456.
                        val phoneNumber = url.substring(4)
                        IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phoneNumber))
                    } catch (e: Throwable) {
                        // Call failures show the invalid-number toast here instead of reaching the
                        // outer handler.
                        Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                    }
                }
                url.startsWith("mailto:") -> {
                    try {
                        // Drops the seven-character mailto: prefix.
                        val email = url.substring(7)
                        IntentUtils.startSafe(appContext, IntentUtils.sendEmail(email))
                    } catch (e: Exception) {
                        // failures to open the e-mail app are ignored
                    }
                }
                else -> {
                    // Root-relative paths get c.defaultRootUrl prepended; other URLs open
                    // unchanged.
                    if (url.startsWith("/")) {
                        // Nothing is added or removed at the join, so /akce/1 becomes exactly
                        // c.defaultRootUrl followed by /akce/1.
                        ChromeTabUtils.launch(c.defaultRootUrl + url, widget.toolbarColor)
                    } else {
                        ChromeTabUtils.launch(url, widget.toolbarColor)
                    }
                }
            }
        } catch (e: Throwable) {
            // treat any failure as error
            Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
