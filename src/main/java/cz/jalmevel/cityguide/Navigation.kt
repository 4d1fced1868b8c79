/*
 * Builds fragment transactions on the container of whatever activity the host lambda returns. Each
 * navigate helper creates a fragment and passes it to navigate. rebuild clears the history
 * instead, and showLogin chains an action to a successful sign-in.
 */
package cz.jalmevel.cityguide

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor

/**
 * Navigace mezi obrazovkami v kontejneru MainActivity. Aktivitu si bere až při volání, takže
 * navigátor odpojeného fragmentu nic neudělá.
 */
class NavigationController(private val host: () -> FragmentActivity?) {

    val activity: FragmentActivity? get() = host()

    /**
     * Zobrazí fragment nad aktuálním, tlačítko zpět se vrátí.
     */
    fun navigate(fragment: Fragment) {
        // replace with addToBackStack(null) lets back restore the previous screen.
        // commitAllowingStateLoss does not throw after the state is saved, but such a transaction
        // can be lost on recreation.
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.container, fragment)
                ?.addToBackStack(null)
                ?.commitAllowingStateLoss()
    }

    fun navigateTo(fragment: Fragment) = navigate(fragment)

    /**
     * Otevře sekci jako nový kořen (zahodí historii).
     */
    fun rebuild(section: SectionBrief) {
        val fm = activity?.supportFragmentManager ?: return
        // Both lookups happen before popping, so a section with no fragment leaves the history
        // untouched.
        val fragment = SchemeHandler.getSectionFragment(section) ?: return
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The pop is queued and this transaction runs after it; without addToBackStack the new
        // root itself cannot be popped.
        fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
    }

    fun navigateToDetail(item: ItemFull? = null, itemGuid: Long? = null, sectionColor: Int? = null) =
            navigate(DetailFragment.newInstance(item, itemGuid, sectionColor ?: etColor(R.color.defaultSectionColor)))

    fun navigateToSectionViewPager(itemGuid: Long, section: SectionFull?) {
        // Without a section, this falls back to a plain detail by guid.
        if (section == null) navigateToDetail(itemGuid = itemGuid)
        else navigate(SectionViewPagerFragment.newInstance(section, itemGuid))
    }

    fun navigateToSectionMapFragment(pois: ArrayList<ItemFull>, itemGuids: ArrayList<Long>? = null, title: String?, mainColor: Int?, path: String? = null) =
            navigate(SectionMapFragment.newInstance(items = pois, itemGuids = itemGuids, sectionTitle = title ?: "", sectionColor = mainColor, path = path))

    fun navigateToSettings() = navigate(SettingsFragment.newInstance(null))

    /**
     * Profil s přihlášením.
     */
    fun openLogin() {
        appContext.getFragmentX(R.string.profile_default_class)?.let { navigate(it) }
    }

    fun navigateToProfileNotVerified() = openLogin()

    /**
     * Přihlášený uživatel akci provede hned, jinak se otevře přihlášení a akce proběhne po něm.
     */
    fun showLogin(successAction: () -> Unit) {
        val auth = FirebaseAuth.getInstance()
        // A signed-in user gets the action at once, and the return skips the listener and the
        // login screen.
        if (auth.currentUser != null) return successAction()
        auth.addAuthStateListener(object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                if (firebaseAuth.currentUser != null) {
                    // The listener removes itself at the first signed-in callback, so the action
                    // runs once even if the user signs in again later.
                    firebaseAuth.removeAuthStateListener(this)
                    successAction()
                }
            }
        })
        openLogin()
    }

    fun navigateToRatingDialogFragment(itemGuid: String, delegate: IRefreshDelegate) {
        // Without an activity no dialog is shown.
        val fm = activity?.supportFragmentManager ?: return
        RatingDialogFragment.newInstance(itemGuid, delegate).show(fm, "rating_dialog")
    }
}
