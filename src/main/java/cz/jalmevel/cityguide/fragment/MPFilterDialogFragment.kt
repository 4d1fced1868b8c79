/*
 * Edits the text query of a MpItemsViewModel shared with the parent screen. The dialog opens with
 * the current query and writes the typed text back only on the positive button, while cancel
 * leaves it unchanged. Whatever observes query does the filtering.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel

/** A screen holding the marketplace list it shows, shared with its dialogs. */
interface MpItemsViewModelInterface {
    /**
     * One shared instance, so a query written by the dialog is seen by the parent.
     */
    val mpItemsViewModel: MpItemsViewModel
}

/**
 * Filters the parent fragment's marketplace items by a text (title or text contains it); an empty
 * text shows all. The parent must be an [MpItemsViewModelInterface].
 */
class MPFilterDialogFragment : DialogFragment() {

    companion object {
        fun newInstance() = MPFilterDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when there is no parent fragment or it does not implement the interface, so the
        // dialog must be shown as a child of such a screen.
        val viewModel = (requireParentFragment() as MpItemsViewModelInterface).mpItemsViewModel
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edittext, null)
        val input = layout.findViewById<EditText>(R.id.input)
        input.setText(viewModel.query.value)
        input.hint = "Hledaný text"
        return AlertDialog.Builder(requireContext())
            .setTitle("Filtr")
            .setView(layout)
            .setPositiveButton("Filtrovat") { _, _ -> viewModel.query.value = input.text.toString() }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
    }

    /** The dialog takes 60 % of the screen width. */
    override fun onStart() {
        super.onStart()
        // For example, a 1080 px wide screen gives a 648 px wide dialog.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.6).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
