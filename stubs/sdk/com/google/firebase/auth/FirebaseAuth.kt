// Stand-in for Firebase Auth (not served by any registry): an in-memory signed-in user, set only by signInForTest; no server.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.mainThread
import java.util.UUID

/** Holds the current user; auth state listeners run on the main looper after registering and after each sign-in or sign-out. */
class FirebaseAuth private constructor() {

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        mainThread.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() = setUser(null)

    /** Stand-in only: what a finished sign-in flow does, a plain user becomes the current one. */
    @JvmOverloads
    fun signInForTest(email: String?, displayName: String?, emailVerified: Boolean = true, photoUrl: Uri? = null): FirebaseUser =
        FirebaseUser(email, displayName, emailVerified, photoUrl).also { setUser(it) }

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.toList().forEach { mainThread.post { it.onAuthStateChanged(this) } }
    }
}

/** The signed-in account as stored in memory. */
class FirebaseUser internal constructor(val email: String?, displayName: String?, emailVerified: Boolean, val photoUrl: Uri?) {
    /**
     * A new random uid for every sign-in, even with the same email, whereas Firebase keeps one uid
     * per account.
     */
    val uid: String = UUID.randomUUID().toString()
    var displayName = displayName
        private set

    /** Settable so a test can verify the address; [reload] then reports the change. */
    var isEmailVerified = emailVerified

    /** The in-memory user is always up to date. */
    fun reload(): Task<Void> = Task()

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        // Only the display name changes, and only in memory; Firebase also saves the change to the
        // account on its server.
        if (request.displayNameSet) displayName = request.displayName
        return Task()
    }

    /**
     * This result holds no token, unlike Firebase, whose GetTokenResult carries the ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Task()
}

class GetTokenResult

/** Only the fields that were set are changed. */
class UserProfileChangeRequest private constructor(val displayName: String?, internal val displayNameSet: Boolean) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName; displayNameSet = true }
        fun build() = UserProfileChangeRequest(displayName, displayNameSet)
    }
}

/** How an email sign-in link comes back to the app; the stand-in sends no links, so it keeps none of it. */
class ActionCodeSettings private constructor() {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        fun setUrl(url: String) = this
        fun setHandleCodeInApp(status: Boolean) = this
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = this
        fun build() = ActionCodeSettings()
    }
}
