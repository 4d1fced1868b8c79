// Stand-in for FirebaseUI Auth (not served by any registry): builds the sign-in intent and reads its result; there is no sign-in screen.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.ActionCodeSettings

/**
 * Entry to the sign-in flow. The intent it builds targets no activity; a test plays a finished flow as the real one
 * ends: FirebaseAuth.signInForTest (the flow signs the user in), then RESULT_OK with IdpResponse(email).toIntent().
 */
class AuthUI private constructor() {

    companion object {
        /** Action of the sign-in intent; its extra carries the chosen providers. */
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_PROVIDERS = "extra_providers"

        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        // The built intent carries only the action and the providers extra; in FirebaseUI it
        // targets the library's sign-in activity.
        private val intent = Intent(ACTION_SIGN_IN)

        // setLogo, setTheme and setIsSmartLockEnabled ignore their argument; in FirebaseUI they
        // configure the sign-in screen.
        fun setLogo(logo: Int) = this
        fun setTheme(theme: Int) = this
        fun setIsSmartLockEnabled(enabled: Boolean) = this
        fun setAvailableProviders(idpConfigs: List<IdpConfig>) =
            apply { intent.putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(idpConfigs.map { it.providerId })) }

        fun build() = Intent(intent)
    }

    /** One sign-in provider; there is no sign-in screen to use its settings. */
    class IdpConfig internal constructor(val providerId: String) {

        class FacebookBuilder {
            /**
             * Ignores the permissions; FirebaseUI passes them on to the Facebook login it starts.
             */
            fun setPermissions(permissions: List<String>) = this
            fun build() = IdpConfig("facebook.com")
        }

        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }

        class EmailBuilder {
            private var emailLink = false

            fun enableEmailLinkSignIn() = apply { emailLink = true }
            fun setActionCodeSettings(settings: ActionCodeSettings) = this
            fun build() = IdpConfig(if (emailLink) "emailLink" else "password")
        }
    }
}

object ErrorCodes {
    const val NO_NETWORK = 1
}

class FirebaseUiException(val errorCode: Int, message: String? = null) : Exception(message)

/** The result of a sign-in flow, carried in the result intent's extras. */
class IdpResponse(val email: String? = null, val error: FirebaseUiException? = null) {

    companion object {
        private const val EXTRA_RESPONSE = "extra_idp_response"
        private const val EXTRA_EMAIL = "extra_email"
        private const val EXTRA_ERROR = "extra_error_code"

        /** Null when the flow ended without a response, e.g. cancelled with back. */
        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent?.getBooleanExtra(EXTRA_RESPONSE, false) != true) return null
            val code = resultIntent.getIntExtra(EXTRA_ERROR, -1)
            return IdpResponse(resultIntent.getStringExtra(EXTRA_EMAIL), if (code >= 0) FirebaseUiException(code) else null)
        }
    }

    fun toIntent() = Intent().putExtra(EXTRA_RESPONSE, true).putExtra(EXTRA_EMAIL, email).apply {
        error?.let { putExtra(EXTRA_ERROR, it.errorCode) }
    }
}
