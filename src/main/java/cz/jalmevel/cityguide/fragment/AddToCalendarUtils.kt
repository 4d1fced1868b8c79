/*
 * Asks for confirmation, then opens the calendar app with a prefilled event and confirms success
 * with a toast.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

object AddToCalendarUtils {
    /**
     * After [confirmText] is confirmed, the calendar app opens a new event [title] over [dates]
     * and [successText] is shown. [widgetList] and [onBack] are not needed: the calendar is its
     * own screen, so the detail stays as it is.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addToCalendar(
        context: Context, dates: MpDates, title: String, description: String, place: String,
        widgetList: MyDynamicWidgetListModel, fragment: Fragment, onBack: () -> Unit,
        confirmText: String, successText: String
    ) {
        // Without a start date the dialog is not even shown; endDate may be null and is passed on
        // as is.
        val start = dates.startDate ?: return
        context.showOkCancelDialog(title, confirmText, { dialog, _ ->
            dialog.dismiss()
            // A null intent from IntentUtils starts nothing.
            IntentUtils.addToCalendar(title, start, dates.endDate, description, place)?.let {
                // The toast appears only when startSafe returns true.
                if (startSafe(fragment, it)) Toast.makeText(context, successText, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
