/*
 * Simple alert that shows one promo code under a fixed title, with an OK button that only
 * dismisses it.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R

/**
 * Shows one promo code.
 */
class PromoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.promo_code)
            .setMessage(requireArguments().getString(PROMO))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val PROMO = "PROMO"

        // The code travels in the arguments bundle under PROMO, so it survives the dialog being
        // recreated. requireArguments in onCreateDialog throws if the dialog was built without
        // newInstance.
        fun newInstance(promo: String) = PromoDialog().apply { arguments = Bundle().apply { putString(PROMO, promo) } }
    }
}
