/*
 * Helps with section filtering. It shows the filter dialog at most once per section and sizes it
 * to part of the screen width. It collects the lowercase tag values used by visible items. It also
 * provides a fallback helper that shows a toast on dev or debug builds.
 */
package cz.jalmevel.cityguide

import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.fragment.FilterDialogFragmentFinal
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.toast

import android.view.WindowManager

object FilterHelper {

    fun showFilterDialog(sectionGuid: Long, sectionColor: Int, fragmentManager: FragmentManager) {
        // The tag is unique per section, so a call while that section's dialog is still attached
        // does nothing.
        val TAG = "dialog_filtering_$sectionGuid"
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(TAG)

        if (prev == null) {
            FilterDialogFragmentFinal.newInstance(sectionColor, sectionGuid).run {
                // The dialog exists only once the transaction has run.
                show(ft, TAG)
                fragmentManager.executePendingTransactions()
                // Copies the current window attributes and then sets the width to 60% of the
                // screen, so 1080 px gives 648 px, with the height wrapping its content.
                dialog?.window?.run {
                    val layoutParams = WindowManager.LayoutParams()
                    layoutParams.copyFrom(attributes)

                    layoutParams.width = (appContext.resources.displayMetrics.widthPixels * 0.6).toInt()
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                    attributes = layoutParams
                }
            }
        }
    }


    /**
     * Empty input gives an empty set. It takes the first section, whatever its type, plus every
     * HEADER section, and equals decides which sections match the first. It skips items whose
     * hidden is true (a null hidden counts as visible) and drops null values. Tags are lowercased
     * with the Czech locale, so values that differ only in case are merged.
     */
    fun List<SectionFull>.extractUsedTags(): Set<String> {
        if (isEmpty())
            return emptySet()
        return asSequence()
                .filter { it == this@extractUsedTags.first() || it.type == SectionType.HEADER.value }
                .flatMap { it.items.asSequence() }
                .filter { it.hidden != true }
                .flatMap { it.attributes.asSequence() }
                .filter { it.type == AttributeType.TAG.value }
                .mapNotNull { it.value?.toLowerCase(LOCALE) }
                .toSet()
    }

    /**
     * Returns the fallback unchanged, and on dev or debug builds it also shows the error text in a
     * toast.
     */
    fun <T> err(fallback: T, errorText: String? = null): T {
        if (DevPrefs.isDevOrDebug()) {
            appContext.toast("Error Filter: ${errorText ?: ""}")
        }
        return fallback
    }
}
