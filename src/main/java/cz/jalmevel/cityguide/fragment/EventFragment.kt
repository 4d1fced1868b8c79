/*
 * Builds an event form with title, date, place and text, and sends it as JSON to the editor API. A
 * POST to items creates an event, and a PUT to items/<id> with a creator query updates an existing
 * editor record. The fields are lazy widgets prefilled from an optional ItemFull. The chosen day
 * lives in date and is mirrored as text through setDate, and showData lays out the fields with a
 * send button. After a successful answer the screen pops the back stack: once for a new event and
 * twice for an edit.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.repository.IsoDateAdapter
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/** A full-width button in [color] that runs [onClick]. */
internal fun formButton(text: String, color: Int, onClick: () -> Unit) = RoundedButtonWidget().apply {
    this.text = text
    fillColor = color
    // MATCH_PARENT makes the button span the width of the list row.
    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
    setOnClickListener(View.OnClickListener { onClick() })
}

/**
 * Uses the application context, so it can be called without a fragment context.
 */
internal fun showToast(text: Int) = Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()

/**
 * Formulář akce (název, datum, místo, text) odesílaný do editoru (`c.editorApiUrl`): nová akce,
 * nebo úprava vlastní položky [EditorItem].
 */
class EventFragment : BaseDynamicWidgetFragmentV2() {

    // Arguments are read on first use; a missing value or one of another type becomes null.
    private val section by lazy { arguments?.getSerializable(SECTION) as? SectionBrief }
    private val item by lazy { arguments?.getSerializable(ITEM) as? ItemFull }
    // Decides between create and edit: a non-null editorItem picks the edit title, PUT and its id
    // in the URL.
    private val editorItem by lazy { arguments?.getSerializable(EDITOR_ITEM) as? EditorItem }

    // The chosen day, or null until set; send refuses to submit while it is null.
    private var date: Date? = null
    private val titleEdit by lazy { W.getEditTextWidget(getString(R.string.event_title), item?.title ?: "") }
    // Starts empty because onCreate fills it through setDate; send never reads its text back, only
    // date.
    private val dateEdit by lazy { W.getEditTextWidget(getString(R.string.event_date), "").apply { clickable = true } }
    private val placeEdit by lazy { W.getEditTextWidget(getString(R.string.event_place), item?.place ?: "") }
    private val textEdit by lazy { W.getEditTextWidget(getString(R.string.text), item?.text ?: "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(if (editorItem == null) R.string.event_add else R.string.event_edit)
        // Prefills with the start of the item's first date; no item or no dates leaves the field
        // empty.
        setDate(item?.dates?.firstOrNull()?.startDate)
        dateEdit.setOnClickListener(View.OnClickListener {
            // The picker opens on the chosen day, or on today when none is set.
            val cal = Calendar.getInstance().apply { time = date ?: Date() }
            // Picker and Calendar both count months from 0, so month passes through unchanged;
            // clear() drops the time, so picking 5 March stores midnight of that day in the device
            // time zone.
            DatePickerDialog(requireContext(), { _, year, month, day ->
                setDate(Calendar.getInstance().apply { clear(); set(year, month, day) }.time)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        })
    }

    // Keeps date and the visible text in step; null clears the text.
    private fun setDate(value: Date?) {
        date = value
        dateEdit.textValue = value?.let { FormatterUtils.FMT_DD_MM_YYYY.format(it) } ?: ""
    }

    // Reuses the same lazy widget instances on every call rather than building new ones.
    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            addAll(listOf(titleEdit, dateEdit, placeEdit, textEdit, formButton(getString(R.string.send), sectionColor) { send() }))
        })
    }

    private fun send() {
        val day = date
        // A blank title or a missing date stops the send with a toast; place and text may be
        // empty.
        if (titleEdit.textValue.isBlank() || day == null) return showToast(R.string.event_incomplete)
        // The creator id from OneSignalUtils goes into the body and, for an edit, also into the
        // creator query of the URL.
        val body = JSONObject().put("section", section?.guid).put("creator", OneSignalUtils.getId())
            .put("title", titleEdit.textValue.trim()).put("date", IsoDateAdapter.toJson(day))
            .put("place", placeEdit.textValue.trim()).put("text", textEdit.textValue.trim())
        val id = editorItem?.id
        // For example, editorItem id 42 gives items/42?creator=<id> after editorApiUrl, and no
        // editorItem gives items.
        val url = if (id == null) "${c.editorApiUrl}items" else "${c.editorApiUrl}items/$id?creator=${OneSignalUtils.getId()}"
        requestJson(if (id == null) "POST" else "PUT", url, body, activity) { answer ->
            val ok = answer?.optBoolean("ok") == true
            // Only an answer whose ok is true counts as success; a null answer or a missing ok is
            // a failure. minOf caps the pops at the back-stack size, so an edit with a single
            // entry pops once.
            showToast(if (ok) R.string.sent else R.string.send_failed)
            // back within the back stack (a tab's form stays); an edited item goes back past its
            // now stale detail to the list, which loads it again
            if (ok) activity?.run { repeat(minOf(if (id == null) 1 else 2, supportFragmentManager.backStackEntryCount)) { onBackPressed() } }
        }
    }

    companion object {
        private const val SECTION = "BUNDLE_KEY_SECTION"
        private const val ITEM = "ITEM"
        private const val EDITOR_ITEM = "EDITOR_ITEM"

        /**
         * section is required; item prefills the form and editorItem switches it to edit mode, and
         * either may be null.
         */
        fun newInstance(section: SectionBrief, item: ItemFull?, editorItem: EditorItem?): Fragment = EventFragment().apply {
            arguments = Bundle().apply {
                putSerializable(SECTION, section)
                putSerializable(ITEM, item)
                putSerializable(EDITOR_ITEM, editorItem)
            }
        }
    }
}
