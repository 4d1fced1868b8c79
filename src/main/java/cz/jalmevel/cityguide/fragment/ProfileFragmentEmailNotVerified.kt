/*
 * Builds a profile screen as a list of dynamic widgets that shows either a sign-in prompt or
 * editable profile fields, depending on whether FirebaseAuth has a current user. The widget
 * provider's loadData reloads the user and calls showData. showData observes the view model's
 * sectionsDashboard LiveData and, on each emission, rebuilds the whole widget list and hands it to
 * the adapter. A one-time auth state listener and the FirebaseUI sign-in result both trigger the
 * same rebuild. Saving packs the name and the extra fields into the Firebase display name as
 * `name|{...}`.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.CircleImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Calendar
import java.util.TreeMap
import timber.log.Timber


class ProfileFragmentEmailNotVerified : BaseDynamicWidgetFragmentV2() {

    /**
     * Created on first use and shared by the auth listener, the widget provider and showData, so
     * all of them read the same currentUser.
     */
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Guards the listener registration: onViewCreated runs again whenever the view is recreated,
     * but the listener is added only once per fragment instance and stays until onDestroy.
     */
    var called = false
    /**
     * Kept so onDestroy can remove exactly the instance that was added.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!called) {
            // Firebase calls this on registration and on every later auth change; it rebuilds the
            // screen only when a user is present and that user's email is verified.
            auth.addAuthStateListener(FirebaseAuth.AuthStateListener { firebaseAuth ->
                if (auth.currentUser != null) {
                    if (auth.currentUser?.isEmailVerified == true) {

                        showData()
                    }
                }
            }.also { authStateListener = it })
            called = true
        }
    }

    override fun onDestroy() {
        // Removal happens in onDestroy rather than with the view, matching the once-per-fragment
        // registration guarded by called.
        authStateListener?.let { auth.removeAuthStateListener(it) }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val title = appContext.getString(R.string.settings)
        val icon = Icon("assets://settings",
                appContext.getETColor(R.color.toolbarMenuItemTint))
        // Adds a single toolbar action that opens settings through the navigator, if one is set.
        createMenuItem(title, icon.drawable) {
            navigator?.navigateToSettings()
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        if (activity is MainActivity) {
            val title = appContext.getString(R.string.profile)
            // Only a MainActivity host gets the titled toolbar with a back arrow; other hosts are
            // left unchanged.
            activity.showToolbar(title = title, showBack = true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the FirebaseUI flow started by the log-in button is handled here.
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)

            // Successfully signed in
            if (resultCode == android.app.Activity.RESULT_OK) {
                context?.let {
                    val text = appContext.getString(R.string.successful_log_in)
                    Toast.makeText(it, text, Toast.LENGTH_SHORT).apply { show() }
                }
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
                if (response == null) {
                    context?.let {
                        val text = appContext.getString(R.string.logging_interrupt)
                        Toast.makeText(it, text, Toast.LENGTH_SHORT).apply { show() }
                    }

                } else {

                    val er = response.error
                    // NO_NETWORK is the only error code that shows a message; any other failure
                    // just falls through to the rebuild below.
                    if (er != null && er.errorCode == ErrorCodes.NO_NETWORK)
                        context?.let {
                            val text = getString(R.string.no_internet)
                            Toast.makeText(it, text, Toast.LENGTH_SHORT).apply { show() }
                        }
                }
            }
            // Runs after every sign-in result, so the screen switches to the signed-in layout on
            // success and stays on the prompt otherwise.
            showData()
        }
    }

    override val w: BaseWidgetProvider2 =
        object : BaseWidgetProvider2() {
            override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
                // The non-null assertion throws if the fragment is detached, so the adapter must
                // be created while an activity is attached.
                val context: Context = activity!!
                return MyDynamicWidgetRecyclerAdapter(context, MyMapperContext())
            }

            override fun initAdditional() {
                // Turns off the overscroll glow and bounce on the profile list.
                recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            }

            override fun loadData() {
                super.loadData()
                // Records the verified flag before reload, which refreshes the cached user from
                // the server. The completion check then rebuilds only on a change from unverified
                // to verified, not again for an already verified user.
                var wasVerified = false
                if (auth.currentUser?.isEmailVerified == true) {
                    wasVerified = true
                }
                auth.currentUser?.reload()?.addOnCompleteListener {
                    if (!wasVerified && auth.currentUser?.isEmailVerified == true) {
                        showData()
                    }
                }
                // Draws immediately from the cached user rather than waiting for the reload to
                // finish.
                showData()
            }
        }

    override fun showData() {
        try {
            // The view model is scoped to this fragment, so repeated calls get the same instance
            // and the same LiveData.
            val viewModel = ViewModelProviders.of(this).get(CityguideViewModel::class.java)
            // Clearing earlier observers first means repeated showData calls leave exactly one
            // observer, instead of several that would each rebuild the list.
            viewModel.sectionsDashboard.removeObservers(viewLifecycleOwner)
            // The emitted list does not feed the widgets. Each emission only triggers a rebuild
            // from the current FirebaseAuth user.
            viewModel.sectionsDashboard.observe(viewLifecycleOwner, Observer { list ->

                if (auth.currentUser != null) {
                    val data = MyDynamicWidgetListModel().apply {

                        val avatarWidget = CircleImageWidget()
                        // A remote photo URL takes priority; without one, the bundled profile
                        // drawable is shown.
                        if (auth.currentUser?.photoUrl != null) {
                            avatarWidget.url = auth.currentUser?.photoUrl?.toString() ?: ""
                        } else {
                            avatarWidget.drawableRes = R.drawable.profil
                        }
                        avatarWidget.scaleType = ImageView.ScaleType.FIT_CENTER
                        avatarWidget.heightPx = getDp(100)
                        avatarWidget.paddingTopPx = getDp(40)
                        add(avatarWidget)

                        val titleName = appContext.getString(R.string.your_name)
                        val editNameWidget = W.getEditTextWidget(titleName, FirebaseAuthUtils.getName() ?: "")

                        val titleGender = appContext.getString(R.string.gender)
                        // The picker is preselected with the stored gender key when that key is
                        // among the categories (see getCategoryWidget).
                        val editSelectGenderWidget = getCategoryWidget(titleGender, FirebaseAuthUtils.getGender(), FirebaseAuthUtils.getGenderCategories())

                        val titleBirth = appContext.getString(R.string.birth_date)
                        val editBirthWidget = W.getEditTextWidget(titleBirth, FirebaseAuthUtils.getBirth() ?: "")
                        // The birth field is made clickable so a tap opens the date picker below.
                        editBirthWidget.clickable = true

                        // Starts at today's date and is overwritten only when the stored birth
                        // text parses with FMT_DD_MM_YYYY; a missing or unparseable value leaves
                        // today. The same Calendar is reused across openings, so reopening the
                        // picker starts at the last chosen date.
                        val selectedBitrhDate = Calendar.getInstance()
                        val birth = FirebaseAuthUtils.getBirth()
                        if (birth != null) {
                            val dt = birth.toDate(FormatterUtils.FMT_DD_MM_YYYY)
                            if (dt != null) {
                                selectedBitrhDate.time = dt
                            }
                        }
                        editBirthWidget.setOnClickListener {
                            context?.let { ctx ->
                                DatePickerDialog(ctx, { _, year, month, dayOfMonth ->
                                    selectedBitrhDate.set(year, month, dayOfMonth)
                                    // Calendar and DatePickerDialog both count months from 0, so
                                    // the callback month is passed straight through; picking March
                                    // gives month 2 in both.
                                    editBirthWidget.textValue = FormatterUtils.FMT_DD_MM_YYYY.format(selectedBitrhDate.time)
                                }, selectedBitrhDate.get(Calendar.YEAR), selectedBitrhDate.get(Calendar.MONTH),
                                        selectedBitrhDate.get(Calendar.DAY_OF_MONTH)).show()
                            }
                        }


                        // All widgets are built first, but each one appears only if its key is in
                        // profileShowTypes. A null list adds none of them.
                        if (c.profileShowTypes?.contains("name") == true) {
                            add(editNameWidget)
                        }

                        if (c.profileShowTypes?.contains("email") == true) {
                            val titleEmail = appContext.getString(R.string.email)
                            val editEmailWidget = W.getEditTextWidget(titleEmail, auth.currentUser?.email ?: "")
                            // The email is shown read-only because it comes from the auth account,
                            // and the save button never writes it.
                            editEmailWidget.editable = false
                            add(editEmailWidget)
                        }

                        if (c.profileShowTypes?.contains("gender") == true) {
                            add(editSelectGenderWidget)
                            // Only the gender picker is followed by a separator line.
                            add(separatorWidget)
                        }

                        if (c.profileShowTypes?.contains("birth") == true) {
                            add(editBirthWidget)
                        }

                        // The save button depends on the "name" key, because the saved display
                        // name always starts with the edited name.
                        if (c.profileShowTypes?.contains("name") == true) {
                            val buttonSave = RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.white)
                                strokeColorRes = R.color.colorPrimary
                                strokeWidthPx = getDp(1)
                                textColorRes = R.color.colorPrimary
                                heightPx = getDp(50)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                paddingBottomPx = getDp(16)
                                setOnClickListener {
                                    val name = editNameWidget.textValue
                                    // Keeps the order of profileShowTypes and drops every key
                                    // except birth and gender; those two decide which extra fields
                                    // are written.
                                    val items = c.profileShowTypes?.filter { it == "birth" || it == "gender" }

                                    // The display name holds the name followed by "|" and the extra fields as JSON
                                    val sb = StringBuilder().append(name).append("|{")
                                    // A comma goes before every entry except the first. For
                                    // example, name "Ann" with items [gender, birth] and values G
                                    // and B gives `Ann|{"gender": "G","birth": "B"}`, and an empty
                                    // item list gives `Ann|{}`.
                                    var fieldCount = 0
                                    items?.forEach { item ->
                                        val fieldIndex = fieldCount++
                                        if (fieldIndex > 0) {
                                            sb.append(",")
                                        }
                                        sb.append("\"").append(item).append("\": \"")
                                        // Birth is taken as the field's current text, and gender
                                        // as the picker's selected key rather than its label.
                                        when (item) {
                                            "birth" -> sb.append(editBirthWidget.textValue)
                                            "gender" -> sb.append(editSelectGenderWidget.selectedItem)
                                        }
                                        sb.append("\"")
                                    }
                                    sb.append("}")
                                    val changeUserProfile = UserProfileChangeRequest.Builder()
                                            .setDisplayName(sb.toString())
                                            .build()
                                    // The profile update is asynchronous. Its result toast uses
                                    // appContext, so it does not depend on the fragment still
                                    // being attached when the task completes.
                                    auth.currentUser?.updateProfile(changeUserProfile)?.addOnCompleteListener {
                                        val resultText = if (it.isSuccessful) {
                                            appContext.getString(R.string.successfully_save)
                                        } else {
                                            appContext.getString(R.string.unsuccessfully_save)
                                        }
                                        Toast.makeText(appContext, resultText, Toast.LENGTH_SHORT).show()
                                    }

                                }
                            }
                            buttonSave.text = appContext.getString(R.string.save)
                            add(buttonSave)
                        }

                        // The sign-out button is shown whenever any profile field type is
                        // configured.
                        if (c.profileShowTypes?.isNotEmpty() == true) {
                            val buttonSignOut = RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.colorPrimary)
                                textColorRes = R.color.white
                                heightPx = getDp(50)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                paddingBottomPx = getDp(24)
                                setOnClickListener {
                                    FirebaseAuth.getInstance().signOut()
                                    // The stored auth token is cleared along with the Firebase
                                    // sign-out.
                                    CityguidePrefs.setFirebaseAuthToken("")

                                    // This rebuild shows the sign-in prompt. The auth listener
                                    // also fires, but it calls showData only for a verified user,
                                    // so it adds nothing here.
                                    showData()
                                }
                            }
                            buttonSignOut.text = appContext.getString(R.string.log_out)
                            add(buttonSignOut)
                        }

                    }
                    // If the adapter is not created yet, the built list is discarded.
                    w.adapter?.updateData(data)
                } else {
                    // With no signed-in user, the screen shows an image, a title, a subtitle, a
                    // spacer and a log-in button.
                    val data = MyDynamicWidgetListModel().apply {

                        val titleWidget = ImageWidget()
                        titleWidget.drawableRes = R.drawable.profile_add
                        titleWidget.scaleType = ImageView.ScaleType.FIT_CENTER
                        titleWidget.heightPx = getDp(100)
                        titleWidget.paddingTopPx = getDp(40)
                        add(titleWidget)

                        val titleText = TextWidget()
                        titleText.text = appContext.getString(R.string.your_profile)
                        titleText.gravity = Gravity.CENTER
                        titleText.textSizePx = getDp(32f)
                        add(titleText)

                        val subtitleText = TextWidget()
                        subtitleText.gravity = Gravity.CENTER
                        subtitleText.textColorRes = R.color.subtitleText
                        subtitleText.text = getString(R.string.profile_subtitle_text)
                        add(subtitleText)

                        val spaceWidget = SpaceWidget()
                        spaceWidget.heightPx = getDp(60)
                        add(spaceWidget)

                        val outlinedButton = RoundedButtonWidget().apply {
                            fillColor = context?.getETColor(R.color.white)
                            textColorRes = R.color.colorPrimary
                            strokeColorRes = R.color.colorPrimary
                            heightPx = getDp(50)
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            strokeWidthPx = getDp(1)
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(24)
                            setOnClickListener {
                                // The provider list comes from FirebaseAuthUtils, so the sign-in
                                // screen offers only those methods.
                                val providers = FirebaseAuthUtils.getAvailableProviders()

                                // Create and launch sign-in intent
                                startActivityForResult(
                                        AuthUI.getInstance()
                                                .createSignInIntentBuilder()
                                                .setLogo(R.drawable.splash_logo)
                                                .setTheme(R.style.firebaseUILightTheme)
                                                .setAvailableProviders(providers)
                                                .setIsSmartLockEnabled(false)
                                                .build(),
                                        RC_SIGN_IN)

                            }
                        }
                        outlinedButton.text = appContext.getString(R.string.log_in)
                        add(outlinedButton)
                    }
                    w.adapter?.updateData(data)
                }
            })
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }

    /**
     * The getter builds a new widget on every access, so each add gets its own separator instance.
     */
    val separatorWidget: MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
        get() {
            val widget = SpaceWidget()
            // getDp of 1.5 is truncated to a whole pixel count; for example, 3.0 becomes 3 and 4.5
            // becomes 4.
            widget.heightPx = getDp(1.5).toInt()
            widget.marginLeftPx = getDp(16)
            widget.marginRightPx = getDp(16)
            widget.color = cz.jalmevel.et_kutils.R.color.grayDelimiter
            return widget
        }

    fun getCategoryWidget(title: String?, selectedCat: String?, categories: TreeMap<String, String>,
                          backroundColorRes: Int = cz.jalmevel.et_kutils.R.color.transparent): TextPickerWidget<String, String> {
        // The categories are copied into a new TreeMap, so the widget does not share the caller's
        // map; entries stay sorted by key.
        val texts = TreeMap<String, String>()
        for ((key, value) in categories) {
            texts[key] = value
        }
        val widget = TextPickerWidget<String, String>()
        widget.title = title
        widget.texts = texts
        widget.paddingLeftPx = getDp(24)
        widget.paddingRightPx = getDp(24)
        widget.paddingBottomPx = getDp(0)
        widget.onSelected = { }
        // The selection is matched against the category keys. An unknown value selects "", and a
        // null value leaves the widget's default selection untouched.
        if (selectedCat != null) {
            var selected = ""
            for (v in categories.keys) {
                if (selectedCat == v) {
                    selected = v
                }
            }
            widget.selectedItem = selected
        }
        // The background defaults to transparent unless the caller passes another color resource.
        widget.bgColorRes = backroundColorRes
        return widget
    }

}
