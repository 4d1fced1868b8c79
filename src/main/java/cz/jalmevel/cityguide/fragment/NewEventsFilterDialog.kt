/*
 * Lists the tags of the parent NewEventsFragment's section that are not yet filters, and lets one
 * tag be turned into a saved filter. The tag list is built once, when the dialog is created, from
 * the parent's sectionViewModel. Picking an entry first writes the filter to CityguidePrefs and
 * then posts the whole stored filter set to the parent's newEventsViewModel, so the parent's
 * observers rebuild. The dialog has to be shown as a child of a NewEventsFragment, because both
 * requireParentFragment and the cast throw otherwise.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.utils.CityguidePrefs

/**
 * Výběr štítku akcí sekce rodičovského [NewEventsFragment]; zvolený štítek se uloží jako filtr
 * (název = štítek) a přidá se jeho řádek.
 */
class NewEventsFilterDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val events = requireParentFragment() as NewEventsFragment
        val filters = CityguidePrefs.getNewEventsFilter().orEmpty()
        // Tags are collected from every item of the loaded section whose guid matches the parent's
        // section; with no loaded sections or no match the list is empty. Tags already present
        // among the stored filters are dropped, and the rest are deduplicated and sorted. For
        // example, items tagged [jazz, rock] and [jazz] with jazz already stored give [rock].
        val tags = events.sectionViewModel.sections.value?.find { it.guid == events.section.guid }?.items.orEmpty()
                .flatMap { it.attributes }
                .filter { it.type == AttributeType.TAG.value }
                .mapNotNull { it.value }
                .filter { it !in filters }
                .distinct().sorted()
        val builder = AlertDialog.Builder(requireActivity()).setTitle(R.string.events_filter_tag)
        if (tags.isEmpty()) {
            builder.setMessage(R.string.events_no_tags)
        } else {
            builder.setItems(tags.toTypedArray()) { _, which ->
                CityguidePrefs.addNewEventsFilter(tags[which], setOf(tags[which]))
                // The filters are read back from prefs after the write, so observers get the full
                // set including the new filter.
                events.newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter())
            }
        }
        return builder.create()
    }

    override fun onStart() {
        // Window sizes take effect here because the dialog window exists once it is shown. On a
        // 1080 px wide screen the dialog becomes 648 px wide, with height wrapping the list.
        super.onStart()
        // 60 % šířky obrazovky
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.6).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        fun newInstance() = NewEventsFilterDialog()
    }
}
