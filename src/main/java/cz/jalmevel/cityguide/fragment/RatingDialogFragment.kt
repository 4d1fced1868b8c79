/*
 * Collects a star rating and a comment for one item and posts them with the signed-in Firebase
 * user's uid to the rating endpoint through requestJson. The item guid travels in the arguments.
 * The refresh delegate is held only in a field that newInstance sets, and when that field is null
 * a successful send just shows the toast without a refresh.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import org.json.JSONObject

/**
 * Stars and a comment for the rated object, sent as JSON to `c.clientBaseUrl + "rating"`;
 * the delegate reloads the rating once the server took it.
 */
class RatingDialogFragment : DialogFragment() {

    private var delegate: IRefreshDelegate? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_rating, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.rating)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.send) { _, _ ->
                val body = JSONObject()
                    .put("guid", requireArguments().getString(GUID))
                    .put("rating", view.findViewById<RatingBar>(R.id.ratingInput).rating.toInt())
                    .put("comment", view.findViewById<EditText>(R.id.ratingComment).text.toString().trim())
                    .put("user", FirebaseAuth.getInstance().currentUser?.uid)
                // The delegate is copied at click time so the answer callback does not have to
                // read the dialog's field once the dialog has been dismissed.
                val delegate = delegate
                requestJson("POST", c.clientBaseUrl + "rating", body, requireActivity()) { answer ->
                    val ok = answer?.optBoolean("ok") == true
                    // The application context is used because the dialog is usually gone by the
                    // time the answer arrives.
                    Toast.makeText(appContext, if (ok) R.string.rating_sent else R.string.rating_failed, Toast.LENGTH_SHORT).show()
                    if (ok) delegate?.refresh()
                }
            }
            .create()
    }

    companion object {
        private const val GUID = "GUID"

        fun newInstance(itemGuid: String, delegate: IRefreshDelegate) = RatingDialogFragment().apply {
            arguments = Bundle().apply { putString(GUID, itemGuid) }
            this.delegate = delegate
        }
    }
}
