/*
 * Builds a marketplace form whose lazy fields are prefilled from an edited MPItem when one is
 * passed, and saves it through MPItemsRepository. save checks the title and copies the trimmed
 * fields into the edited item or a new one under the category slug. It then observes the
 * repository call: loading shows a spinner, and success without errorCode toasts and either
 * informs the parent or goes back. Anything else shows an error toast. Only the MP_ITEM argument
 * decides between edit and create.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MpLocation
import cz.jalmevel.cityguide.model.MpParent
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.widget.EditTextWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

/** Told when the edit of [item] has been saved (null: nothing new to show). */
interface IItemChangedDelegate {
    fun changed(item: MPItem?)
}

/**
 * The form for a new marketplace item of a category, or for an edit of an item: title, text,
 * price and place. A new item is sent with createItem and the screen goes back; an edit is sent
 * with editItem and the parent [IItemChangedDelegate] gets the saved item.
 */
class MpItemCreateFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        /**
         * Argument keys; the presence of MP_ITEM switches the form to edit mode.
         */
        const val MP_ITEM = "MP_ITEM"
        const val MP_SLUGNAME = "MP_SLUGNAME"
        const val MP_TITLE = "MP_TITLE"

        /** A new item of the category [mpSlugname]; the settings [filterConf] and [basicConf] add no fields. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(filterConf: FilterConf, mpSlugname: String, mpTitle: String, basicConf: BasicConf?) =
            MpItemCreateFragment().apply {
                arguments = Bundle().apply {
                    putString(MP_SLUGNAME, mpSlugname)
                    putString(MP_TITLE, mpTitle)
                }
            }

        /** An edit of [item]. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(item: MPItem, filterConf: FilterConf?, basicConf: BasicConf?, title: String) =
            MpItemCreateFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(MP_ITEM, item)
                    putString(MP_TITLE, title)
                }
            }
    }

    /**
     * Read once; null means a new item.
     */
    private val edited: MPItem? by lazy { arguments?.getParcelable<MPItem>(MP_ITEM) }
    private val titleField by lazy { EditTextWidget("Název", edited?.title.orEmpty()) }
    private val textField by lazy { EditTextWidget("Text", edited?.text.orEmpty()) }
    private val priceField by lazy { EditTextWidget("Cena (Kč)", edited?.price?.toString().orEmpty()) }
    private val placeField by lazy { EditTextWidget("Místo", edited?.location?.place.orEmpty()) }

    override fun prepareNavigation(activity: FragmentActivity) {
        // Only a MainActivity host gets the toolbar with the section colour and MP_TITLE, and has
        // its bottom navigation hidden.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, arguments?.getString(MP_TITLE).orEmpty(), true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // As an edit the form lies over the detail: it hides it and takes its touches.
        view.setBackgroundColor(appContext.getETColor(R.color.white))
        view.isClickable = true
    }

    override fun showData() {
        val widgetList = MyDynamicWidgetListModel()
        widgetList.add(titleField)
        widgetList.add(textField)
        widgetList.add(priceField)
        widgetList.add(placeField)
        // The save button is always the last widget and spans the full width.
        widgetList.add(RoundedButtonWidget().apply {
            fillColor = appContext.getETColor(R.color.colorPrimary)
            textColorRes = R.color.white
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            text = "Uložit"
            setOnClickListener { save() }
        })
        w.adapter?.updateData(widgetList)
    }

    private fun save() {
        // Only the title is required; the other fields may stay blank.
        if (titleField.textValue.isBlank()) {
            Toast.makeText(appContext, "Vyplňte název", Toast.LENGTH_SHORT).show()
            return
        }
        // A new item gets only its parent slug; a missing slug argument gives a null slug.
        val item = (edited ?: MPItem(parent = MpParent(arguments?.getString(MP_SLUGNAME)))).apply {
            title = titleField.textValue.trim()
            text = textField.textValue.trim()
            // A decimal comma is accepted, so "12,50" becomes 12.5; an empty or non-numeric price
            // becomes null and replaces any earlier price.
            price = priceField.textValue.replace(',', '.').trim().toDoubleOrNull()
            // A location is created only when a place is typed; an existing location is kept and
            // its place overwritten, even with an empty string.
            if (placeField.textValue.isNotBlank() || location != null) {
                location = (location ?: MpLocation()).apply { place = placeField.textValue.trim() }
            }
        }
        // Each save starts a new request and adds a new observer tied to this fragment's
        // lifecycle.
        val request = if (edited != null) MPItemsRepository.editItem(item) else MPItemsRepository.createItem(item)
        request.observe(this, { response ->
            if (response.status == Status.LOADING) {
                // A loading update only shows the spinner; the final state comes in a later
                // emission.
                w.showLoading()
                return@observe
            }
            w.hideLoading()
            // A transport success still fails when the body carries an errorCode, and then the
            // error toast is shown.
            if (response.status == Status.SUCCESS && response.data?.errorCode == null) {
                Toast.makeText(appContext, "Uloženo", Toast.LENGTH_SHORT).show()
                // When the answer carries no item, the locally built one is passed; a parent that
                // does not implement IItemChangedDelegate is told nothing.
                if (edited != null) (parentFragment as? IItemChangedDelegate)?.changed(response.data?.item ?: item)
                else activity?.onBackPressed()
            } else {
                Toast.makeText(appContext, "Došlo k chybě. Prosím opakujte akci později.", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
