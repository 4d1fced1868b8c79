/*
 * Shows every item of the section from the local database as a header with its text blocks. When
 * the section URL has the survey authority, each item also gets an answer field, keyed by its
 * title. showData loads the items once and rebuilds the whole list, and send() reads the fields of
 * the latest build. After a successful send the section is marked sent in CityguidePrefs and
 * showData runs again, which makes the fields read-only and swaps the button for a note.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.EditTextWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONObject

/**
 * Položky sekce jako bloky textu. V anketě (cityguide://survey) je každá položka otázkou
 * (název) s odpovědí; odpovědi si pamatuje [CityguidePrefs] a anketa se odešle na `c.surveysUrl`
 * jen jednou.
 */
class BlockCleaningFragment : SectionWidgetFragment() {

    /**
     * Any exception from parseUrl, or a null result, counts as not a survey.
     */
    private val survey by lazy { runCatching { SchemeHandler.parseUrl(section.url)?.authority == "survey" }.getOrDefault(false) }
    private val answers = mutableMapOf<String, EditTextWidget>()

    override fun showData() {
        observeOnce(App.database.itemDao().loadBySectionGuid(section.guid), Observer { items ->
            val sent = CityguidePrefs.isSurveySent(section.guid)
            val kept = CityguidePrefs.getSurveyForGuid(section.guid)
            val model = MyDynamicWidgetListModel()
            // Cleared on every rebuild so send() only reads fields of the list now shown; two
            // items with the same title share one key and the later field wins.
            answers.clear()
            items.forEach { item ->
                val question = item.title ?: ""
                model.add(W.detailHeaderWidget(question))
                model.addAll(blocks(item))
                // A kept answer prefills the field, so answers stored by a failed send come back
                // here.
                if (survey) model.add(W.getEditTextWidget(appContext.getString(R.string.survey_answer), kept?.get(question) ?: "").apply {
                    editable = !sent
                    answers[question] = this
                })
            }
            when {
                // An empty section gets only the no-data text, even in a survey; a non-survey
                // section with items gets no extra row.
                items.isEmpty() -> model.add(W.baseTextWidget(appContext.getString(R.string.no_data)))
                survey && sent -> model.add(W.baseTextWidget(appContext.getString(R.string.survey_sent)))
                survey -> model.add(formButton(appContext.getString(R.string.send), sectionColor) { send() })
            }
            w.adapter?.updateData(model)
        })
    }

    /** The item's text: its block JSON, else its HTML as blocks, else its plain text. */
    private fun blocks(item: ItemFull) = when {
        !item.textBlocks.isNullOrBlank() -> BlockRenderer.getWidgetsFromJson(item.textBlocks!!)
        // HTML is first turned into block JSON by HTMLParser and then rendered the same way as
        // stored blocks.
        !item.textHtml.isNullOrBlank() -> BlockRenderer.getWidgetsFromJson(HTMLParser().parseToString(item.textHtml!!))
        !item.text.isNullOrBlank() -> listOf(W.baseTextWidget(item.text!!))
        else -> emptyList()
    }

    /** Keeps the answers, then sends them all; a sent survey is not sent again. */
    private fun send() {
        val guid = section.guid
        if (CityguidePrefs.isSurveySent(guid)) return
        // Answers are stored before the request, so a failed send does not lose them.
        answers.forEach { (question, edit) -> CityguidePrefs.addSurvayForGuid(guid, question, edit.textValue.trim()) }
        // The body carries every answer stored for the section, not only those of the fields now
        // shown.
        val body = JSONObject().put("survey", guid).put("answers", JSONObject(CityguidePrefs.getSurveyForGuid(guid).orEmpty()))
        requestJson("POST", c.surveysUrl, body, activity) { answer ->
            val ok = answer?.optBoolean("ok") == true
            showToast(if (ok) R.string.sent else R.string.send_failed)
            // On failure the section stays unsent and the button stays, so the user can send
            // again.
            if (!ok) return@requestJson
            CityguidePrefs.addSendedSurvayForGuid(guid)
            showData()
        }
    }

    companion object {
        fun newInstance(section: SectionBrief) = BlockCleaningFragment().apply {
            arguments = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", section) }
        }
    }
}
