/*
 * Runs a two-step phone registration against the SMS service. The number is posted to register,
 * and only when the server answers errorCode 0 does the screen add the code field and the verify
 * button. codeSent carries the state between the two steps; each answer updates it and redraws the
 * whole list through showData. A verified code stores the code and the returned user in
 * CityguidePrefs and resets the form.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONObject

/**
 * Registrace k SMS zprávám (`c.smsRegisterBaseURL`): telefonní číslo, pak kód, který server
 * pošle SMS; ověřený kód a uživatele si pamatuje [CityguidePrefs].
 */
class SMSRegistrationFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Prefilled with the stored user's phone. Being lazy, the same widget instance is added on
     * every redraw, so typed text is kept.
     */
    private val phoneEdit by lazy { W.getEditTextWidget(getString(R.string.sms_phone), CityguidePrefs.getUserForSMS()?.phone ?: "") }
    private val codeEdit by lazy { W.getEditTextWidget(getString(R.string.sms_code), "") }
    private var codeSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.sms_registration)
    }

    override fun showData() {
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            // The "registered" line appears only while a user is stored, for example after an
            // earlier verification.
            CityguidePrefs.getUserForSMS()?.phone?.let { add(W.baseTextWidget(appContext.getString(R.string.sms_registered_STRING_ARG, it))) }
            add(phoneEdit)
            add(formButton(appContext.getString(R.string.sms_send_code), sectionColor) { requestCode() })
            if (codeSent) {
                add(codeEdit)
                add(formButton(appContext.getString(R.string.sms_verify), sectionColor) { verify() })
            }
        })
    }

    /** Asks the server to send the code to the phone number. */
    private fun requestCode() {
        val body = JSONObject().put("phone", phoneEdit.textValue.trim())
        requestJson("POST", "${c.smsRegisterBaseURL}register", body, activity) { answer ->
            codeSent = answer?.optInt("errorCode", -1) == 0
            if (!codeSent) showToast(R.string.send_failed)
            showData()
        }
    }

    /** Checks the code; the server answers with the registered user. */
    private fun verify() {
        val code = codeEdit.textValue.trim()
        val body = JSONObject().put("phone", phoneEdit.textValue.trim()).put("code", code)
        requestJson("POST", "${c.smsRegisterBaseURL}verify", body, activity) { answer ->
            val user = answer?.takeIf { it.optInt("errorCode", -1) == 0 }?.optJSONObject("user")
                ?.let { TypeConvertors().sMSUserFromJson(it.toString()) }
                ?: return@requestJson showToast(R.string.sms_wrong_code)
            CityguidePrefs.setSMSCode(code)
            CityguidePrefs.setUserForSMS(user)
            // Resetting codeSent and clearing the field makes the following showData drop the code
            // widgets and start the form over.
            codeSent = false
            codeEdit.textValue = ""
            showToast(R.string.sms_done)
            showData()
        }
    }
}
