/*
 * Lets the user book a term for one item. The form is prefilled from the view model, and two
 * spinners are filled from the server: first the free days, then the times of the chosen day.
 * Choosing a day clears the terms and reloads them, so the terms spinner always belongs to the day
 * shown. The filled form is posted as JSON. requestList and requestJson make the calls and answer
 * on the activity's UI thread.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.appContext
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Booking of an item's term: the user's contacts prefilled from [CityguideViewModel.booking], the
 * free days from `c.bookingDaysUrl`, the free times of the chosen day from `c.bookingTermsUrl`,
 * sent to `c.bookingSendUrl`.
 */
class BookingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_booking, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing ITEM_GUID gives 0; requireArguments throws when the fragment was built without
        // arguments, so create it through newInstance.
        val itemGuid = requireArguments().getLong(ITEM_GUID)
        (activity as? MainActivity)?.run {
            showToolbar(requireArguments().getInt(SECTION_COLOR), getString(R.string.book), true)
            handleBottomNavigation(false)
        }
        // The view model is scoped to this fragment, since ViewModelProviders.of gets this.
        val booking = ViewModelProviders.of(this).get(CityguideViewModel::class.java).booking
        val name = view.findViewById<EditText>(R.id.bookingName).apply { setText(booking.name) }
        val email = view.findViewById<EditText>(R.id.bookingEmail).apply { setText(booking.email) }
        val phone = view.findViewById<EditText>(R.id.bookingPhone).apply { setText(booking.phone) }
        val days = view.findViewById<Spinner>(R.id.bookingDay)
        val terms = view.findViewById<Spinner>(R.id.bookingTerm)

        // A failed request gives an empty list and so an empty spinner; a non-empty adapter
        // selects its first day, which fires onItemSelected and loads that day's terms.
        requestList(query(c.bookingDaysUrl, "itemGuid" to itemGuid), activity) { days.adapter = adapter(it) }
        days.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Emptied first so no term of the previous day can be sent while the new ones
                // load.
                terms.adapter = adapter(emptyList())
                requestList(query(c.bookingTermsUrl, "itemGuid" to itemGuid, "day" to days.selectedItem), activity) { terms.adapter = adapter(it) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        view.findViewById<Button>(R.id.bookingSend).setOnClickListener {
            val day = days.selectedItem as? String
            val term = terms.selectedItem as? String
            // Name, day and term are required; e-mail and phone may be blank.
            if (name.text.isBlank() || day == null || term == null) {
                Toast.makeText(appContext, R.string.booking_incomplete, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val body = JSONObject().put("name", name.text.toString().trim()).put("email", email.text.toString().trim())
                .put("phone", phone.text.toString().trim()).put("day", day).put("term", term).put("itemGuid", itemGuid)
            requestJson("POST", c.bookingSendUrl, body, activity) { answer ->
                val ok = answer?.optBoolean("ok") == true
                Toast.makeText(appContext, if (ok) R.string.booking_sent else R.string.booking_failed, Toast.LENGTH_SHORT).show()
                // Only a success leaves the screen; on failure the form stays filled for another
                // try.
                if (ok) activity?.onBackPressed()
            }
        }
    }

    /**
     * Spinner adapter over plain strings, built on the application context.
     */
    private fun adapter(values: List<String>) =
        ArrayAdapter(appContext, android.R.layout.simple_spinner_dropdown_item, values)

    companion object {
        private const val ITEM_GUID = "ITEM_GUID"
        private const val SECTION_COLOR = "SECTION_COLOR"

        fun newInstance(itemGuid: Long, sectionColor: Int) =
            BookingFragment().apply {
                arguments = Bundle().apply {
                    putLong(ITEM_GUID, itemGuid)
                    putInt(SECTION_COLOR, sectionColor)
                }
            }

        // Appends the params after ?, or after & when the URL already has a query; values go
        // through toString and are URL-encoded, keys are not. Example: query("d", "itemGuid" to
        // 5L, "day" to "A B") gives d?itemGuid=5&day=A+B.
        private fun query(url: String, vararg params: Pair<String, Any?>) = url + (if ('?' in url) "&" else "?") +
            params.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
    }
}
