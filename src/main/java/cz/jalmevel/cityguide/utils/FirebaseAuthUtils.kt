/*
 * Wraps Firebase Auth and FirebaseUI: gating actions behind sign-in, building the sign-in provider
 * list from the configuration object c, and reading profile data of the current user. Apart from
 * email, profile fields live in the user's display name as the name, a pipe, then a JSON object;
 * getName, getGender and getBirth read them through getJsonByType, and getAge parses the birth
 * value. isAuthorized is the sign-in check behind both showLoginOrDoFunc and isUserLoggedIn.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toDate
import org.json.JSONObject
import java.util.Calendar
import java.util.TreeMap

class FirebaseAuthUtils {

    /**
     * Provider kinds the configuration can enable; getAvailableProviders maps each to a FirebaseUI
     * builder.
     */
    enum class LoginTypes {
        FACEBOOK,
        GOOGLE,
        EMAIL_LINK
    }

    companion object {

        /**
         * When signed in, runs function at once; otherwise shows a yes/no dialog whose callback
         * opens login through navigator. In that case function is not run, and a null context
         * shows nothing.
         */
        fun showLoginOrDoFunc(
            context: Context?,
            function: () -> Unit,
            navigator: NavigationController?
        ) {
            if (!isAuthorized) {
                context?.showYesNoDialog(
                    context.getString(R.string.no_authorized_title),
                    appContext.getString(R.string.no_authorized_text_rating),
                    { _, _ -> navigator?.openLogin() }
                )
            } else {
                function()
            }
        }


        fun getAvailableProviders(): List<AuthUI.IdpConfig> {
            // Email-link settings only matter for EMAIL_LINK: the code is handled in the app, the
            // install flag is true and the link URL comes from c.deeplinkUrl.
            val actionCodeSettings = ActionCodeSettings.newBuilder()
                .setAndroidPackageName(
                    appContext.packageName, true,
                    null /* minimum app version */
                )
                .setHandleCodeInApp(
                    true
                )
                .setUrl(c.deeplinkUrl)
                .build()
            return mutableListOf<AuthUI.IdpConfig>().apply {
                // A null result from c.getFirebaseLoginTypes() throws here; the list is always
                // ordered Facebook, Google, email link, whatever order the configuration uses.
                c.getFirebaseLoginTypes()!!.let { fbLoginMet ->
                    if (fbLoginMet.contains(LoginTypes.FACEBOOK))
                        // Facebook sign-in asks for the email permission.
                        add(
                            AuthUI.IdpConfig.FacebookBuilder()
                                .setPermissions(listOf("email"))
                                .build()
                        )
                    if (fbLoginMet.contains(LoginTypes.GOOGLE))
                        add(AuthUI.IdpConfig.GoogleBuilder().build())

                    if (fbLoginMet.contains(LoginTypes.EMAIL_LINK))
                        add(
                            AuthUI.IdpConfig.EmailBuilder()
                                .enableEmailLinkSignIn()
                                .setActionCodeSettings(actionCodeSettings).build()
                        )
                }
            }
        }

        fun getName(): String? {
            return getJsonByType("name")
        }

        fun getGender(): String? {
            return getJsonByType("gender")
        }

        fun getBirth(): String? {
            return getJsonByType(
                "birth"
            )
        }

        fun getEmail(): String? {
            return FirebaseAuth.getInstance().currentUser?.email
        }

        // The display name holds "name|{json with gender and birth}"
        fun getJsonByType(type: String): String? {
            // Null when nobody is signed in or the display name is missing.
            val displayName = FirebaseAuth.getInstance().currentUser?.displayName?.split("|")
            return if (type == "name") {
                // The name is the text before the first pipe, or the whole display name when there
                // is no pipe.
                displayName?.getOrNull(0)
            } else {
                var json: JSONObject? = null
                try {
                    // With no second part the empty string fails to parse, the exception is
                    // swallowed and json stays null.
                    json = JSONObject(displayName?.getOrNull(1) ?: "")
                } catch (e: Exception) {
                }
                if (type == "gender") {
                    // Falls back to "unknown" both when the JSON is missing and when it lacks the
                    // key; that value is also a key in getGenderCategories.
                    json?.takeIf { it.has("gender") }?.getString("gender") ?: "unknown"
                } else if (type == "birth") {
                    // Null when no birth value is stored.
                    json?.takeIf { it.has("birth") }?.getString("birth")
                } else {
                    // Any other type gives null.
                    null
                }
            }
        }

        /**
         * TreeMap keeps keys sorted, so iteration order is female, male, unknown, each mapped to a
         * Czech label.
         */
        fun getGenderCategories(): TreeMap<String, String> {
            return TreeMap<String, String>().apply {
                put(
                    "unknown",
                    "nevybráno"
                )
                put(
                    "male",
                    "muž"
                )
                put(
                    "female",
                    "žena"
                )
            }
        }


        fun getAge(): Int? {
            val birth = getBirth()

            // Returns null when no birth is stored or when toDate yields null for the
            // day-month-year format.
            val date = birth?.toDate(FormatterUtils.FMT_DD_MM_YYYY) ?: return null
            val dob = Calendar.getInstance()
            dob.time = date


            val today = Calendar.getInstance()

            var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

            // Subtracts a year when this year's birthday is still ahead, e.g. a year difference of
            // 24 with today on 1 March and birth on 2 March gives 23.
            if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)) {
                age--
            }
            return age
        }

        /**
         * Evaluated on every access; it also starts a non-forced ID token request whose result is
         * ignored, so the returned value depends only on a current user existing.
         */
        val isAuthorized: Boolean
            get() {
                FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                    ?.addOnCompleteListener { }
                return FirebaseAuth.getInstance().currentUser != null
            }

        /**
         * The context is not used; this is the same as isAuthorized.
         */
        fun isUserLoggedIn(context: Context): Boolean = isAuthorized

    }
}
