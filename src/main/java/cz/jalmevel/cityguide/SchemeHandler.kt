/*
 * Turns link strings into app actions and screens. parseUrl splits a string into a ParsedUrl
 * holding the original text, scheme, authority and a UrlQuerySanitizer of its query parameters,
 * and the other methods take that result. handleSpecials sends foreign-scheme links to an external
 * browser or Custom Tab, and passes cityguide link, open and phone links to handleLink, handleOpen
 * and handlePhone. getSectionFragment maps cityguide authorities, usually together with a
 * SectionBrief, to the fragment that shows them, falling back to the general list fragment.
 * handleLink queries the dao on an IO coroutine and switches to the main dispatcher before
 * touching the NavigationController.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics

import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PinpointFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Holds no state; every member lives in the companion object and is called without an instance.
 */
class SchemeHandler {

    companion object {

        fun parseUrl(url: String?): ParsedUrl? {

            if (url.isNullOrEmpty()) return null

            val uri = try {
                URI.create(url)
            } catch (iae: IllegalArgumentException) {
                Timber.e("Invalid url: $url")
                throw Exception("Url couldnt be parsed")
            }

            return UrlQuerySanitizer().run {
                // Without this the sanitizer ignores every parameter that was not registered
                // beforehand, and getValue would return null for all of them.
                allowUnregisteredParamaters = true
                parseUrl(url)

                ParsedUrl(url, uri.scheme, uri.authority, this)
            }
        }

        fun shouldShowLeaveDialog(url: ParsedUrl?): Boolean {

            return with(c) {

                when {
                    useLeaveAppDialog && url != null -> {
                        url.scheme != "cityguide" || url.authority == "open"
                    }
                    else -> false
                }
            }
        }

        fun handleSpecials(url: ParsedUrl?, navigator: NavigationController): Boolean {

            return when {
                url == null -> false
                url.scheme == null || url.scheme != "cityguide" -> {
                    when {
                        url.authority != null && url.authority.contains("facebook") -> {
                            startSafe(
                                appContext,
                                IntentUtils.browseURL(url.orig, true)
                            )
                        }
                        url.authority != null && url.authority.contains("youtube") -> {
                            startSafe(
                                appContext,
                                IntentUtils.browseURL(url.orig, true)
                            )
                        }
                        url.authority != null && url.authority.contains("instagram") -> {
                            startSafe(
                                appContext,
                                IntentUtils.browseURL(url.orig, true)
                            )
                        }
                        else -> {
                            ChromeTabUtils.launch(
                                url.orig,
                                appContext.getETColor(R.color.primaryEtColor)
                            )
                        }
                    }

                    true
                }
                else -> {
                   // The elvis return exits handleSpecials with false when a cityguide link has no
                   // authority, before any handler runs.
                   when (url.authority ?: return false) {

                       "link" -> handleLink(url.params, navigator)
                       "open" -> handleOpen(url.params)
                       "phone" -> handlePhone(url.params)
                       else -> return false
                   }

                    // Reached only for the three handled authorities, because the
                    // unknown-authority branch returns false above.
                    true
                }
            }
        }

        /**
         * Either argument may drive the result: parsedUrl wins when given, otherwise the section's
         * own url is parsed. If neither yields a url, the section goes to the general list, or the
         * result is null without a section. Authorities that need a section return null when it is
         * missing, while screens such as about, search or noticeboard are built regardless.
         */
        fun getSectionFragment(
            swcOrig: SectionBrief? = null,
            parsedUrl: ParsedUrl? = null
        ): Fragment? {

            // Logged on each call whenever the section has a title, before any url is checked, so
            // calls that end in null are still counted.
            swcOrig?.title?.let { title ->
                FirebaseAnalytics.getInstance(appContext)
                    .logEvent("module_shown", bundleOf("module_title" to title))
            }

            // The fragments below receive the result of clone() rather than swcOrig itself.
            val swc = swcOrig?.clone()

            // A url that fails to parse is treated like a missing one, so a malformed section url
            // still lands in the general list instead of throwing.
            val url = parsedUrl ?: try {
                parseUrl(swc?.url)
            } catch (e: Exception) {
                null
            } ?: return when (swc) {
                null -> null
                else -> getGeneralListFragment(swc)
            }

            // Any scheme other than cityguide, for example https, shows the section in the general
            // list.
            return when (url.scheme) {

                "cityguide" -> {

                    return when (url.authority) {

                        "noticeboard" -> PinpointFragment()

                        "oldsurvey" -> when (swc) {
                            null -> null
                            else -> getGeneralListFragment(swc)
                        }

                        "feelingMap" -> {
                            if (swc == null) {
                                null
                            } else {
                                FeelingMapFragment.newInstance(swc)
                            }
                        }

                        "containers" -> {
                            if (swc == null) {
                                null
                            } else {
                                SectionMapFragment.newInstance(
                                    sectionGuid = swc.guid,
                                    sectionTitle = swc.title ?: "",
                                    sectionColor = null
                                )
                            }
                        }

                        "mapbox" -> {
                            if (swc == null) {
                                null
                            } else {
                                AdvancedMapFragment.newInstance(swc, false)
                            }
                        }

                        "addEvent" -> EventFragment()

                        "newevents" -> {
                            if (swc == null) {
                                null
                            } else {
                                NewEventsFragment.newInstance(swc)
                            }
                        }

                        "smsRegister" -> SMSRegistrationFragment()

                        "mpItemMapContent" -> {
                            // Slug and thumbnail url are read from the section's own url with Uri,
                            // not from url.params. With no section the slug becomes an empty
                            // string, while title and thumbUrl stay null.
                            val slug = swc?.url?.let { Uri.parse(it).getQueryParameter("slug") }
                            val title = swc?.title
                            val thumbUrl = swc?.url?.let { url -> Uri.parse(url).getQueryParameter("url") }
                            MPItemsMapFragment.newInstance(slug.orEmpty(), title, thumbUrl)
                        }

                        "mpItemListContent" -> {
                            val slug = swc?.url?.let { Uri.parse(it).getQueryParameter("slug") }

                            MPListFragment.newInstance(slug, swc?.title)
                        }

                        "blockCleaning", "survey" -> {
                            if (swc == null) {
                                null
                            } else {
                                BlockCleaningFragment.newInstance(swc)
                            }
                        }

                        "parking" -> {

                            // parking and mhdPositions reuse the section map with a url taken from
                            // c and a refresh button. They are built even without a section,
                            // passing a null guid and an empty title.
                            SectionMapFragment.newInstance(
                                sectionGuid = swc?.guid,
                                sectionTitle = swc?.title ?: "",
                                sectionColor = null,
                                parkingUrl = c.parkingUrl,
                                showRefreshButton = true
                            )
                        }

                        "mhdPositions" -> {

                            SectionMapFragment.newInstance(
                                sectionGuid = swc?.guid,
                                sectionTitle = swc?.title ?: "",
                                sectionColor = null,
                                mhdUrl = c.mhdUrl,
                                showRefreshButton = true
                            )
                        }

                        "onlineEditorContent" -> {

                            ListEditorFragmentFinal.newInstance(swc)
                        }

                        "video" -> {

                            // Passes the url query parameter, which is null when absent.
                            VideoFragment.newInstance(url.params.getValue("url"))
                        }

                        "onlineEditorContentMap" -> {

                            // The url parameter overrides c.closureUrl. zoomToMyLocation is true
                            // only when the zoom parameter contains currentLoc: zoom=currentLoc
                            // gives true, while a missing parameter gives null == true, which is
                            // false.
                            SectionMapFragment.newInstance(
                                sectionGuid = swc?.guid,
                                sectionTitle = swc?.title ?: "",
                                sectionColor = null,
                                closureUrl = url.params.getValue("url") ?: c.closureUrl,
                                showRefreshButton = true,
                                zoomToMyLocation = url.params.getValue("zoom")?.contains("currentLoc") == true
                            )

                        }

                        "defects" -> DefectsListFragment()

                        "about" -> AboutFragment()

                        "settings" -> {
                            SettingsFragment.newInstance(swc?.guid)
                        }

                        "profile" -> {
                            // profile and home take their fragment from getFragmentX with a class
                            // string resource rather than a fixed class.
                            appContext.getFragmentX(R.string.profile_default_class)
                        }

                        "search" -> {
                            SearchListFragment()
                        }

                        "home" -> {
                            appContext.getFragmentX(R.string.dashboard_default_class)
                        }

                        "debugTextBlocks" -> {
                            DebugHtmlFragment()
                        }

                        "demo_deeplink" -> {
                            DeeplinkDemoFragment()
                        }

                        "pureBlock" -> {
                            if (swc == null) {
                                null
                            } else {
                                PureBlockFragment.newInstance(swc)
                            }
                        }

                        "section" -> {
                            when (swc) {
                                null -> null
                                else -> getGeneralListFragment(swc)
                            }
                        }
                        else -> {
                            // Unknown authorities fall back to the general list when there is a
                            // section. Without one, dev or debug builds show a toast naming both
                            // values, and null is returned.
                            if (swc == null) {
                                if (DevPrefs.isDevOrDebug()) {
                                    Toast.makeText(
                                        appContext,
                                        "Sekce ($swc, $url) nebyla nalezena",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                null
                            } else {
                                getGeneralListFragment(swc)
                            }
                        }
                    }
                }
                else -> {
                    if (swc == null) null else getGeneralListFragment(swc)
                }
            }
        }

        /**
         * Wraps the section under BUNDLE_KEY_SECTION and hands it, together with
         * R.string.list_default_class, to getFragmentX. Any screen reading that key must expect a
         * Serializable SectionBrief.
         */
        fun getGeneralListFragment(swc: SectionBrief): Fragment? {

            return appContext.getFragmentX(
                R.string.list_default_class, Bundle().apply {
                    putSerializable("BUNDLE_KEY_SECTION", swc)
                }
            )
        }

        fun handlePhone(params: UrlQuerySanitizer) {

            try {
                val phoneNumber = params.getValue("number")
                if (phoneNumber == null) {
                    throw Exception("Number parameter not found")
                } else {
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phoneNumber))
                }
            } catch (e: Exception) {
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.failed_to_call_number),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Launches the app named by androidPackage, adding the launcher category, when the package
         * manager has a launch intent for it. Otherwise it opens that package's store page through
         * openAppStore. A missing parameter or any exception on the way shows
         * failed_to_open_third_party_app.
         */
        fun handleOpen(params: UrlQuerySanitizer) {

            try {
                val androidPackage = params.getValue("androidPackage")
                if (androidPackage == null) {
                    throw Exception("AndroidPackage parameter not found")
                } else {
                    val intent = appContext.packageManager.getLaunchIntentForPackage(androidPackage)
                    val finalIntent = when {
                        intent != null -> {
                            intent.apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                            intent ?: openAppStore(androidPackage)
                        }
                        else -> openAppStore(androidPackage)
                    }
                    startSafe(appContext, finalIntent)
                }
            } catch (e: Exception) {
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.failed_to_open_third_party_app),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        private fun openAppStore(packageName: String) =
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

        /**
         * Returns at once and does its work on a GlobalScope IO coroutine, so the result reaches
         * the navigator later and is not tied to any lifecycle. A missing or non-numeric guid
         * becomes -1 and a missing url becomes the text -1; both are used as absent markers below.
         */
        fun handleLink(
            params: UrlQuerySanitizer,
            navigator: NavigationController
        ) {

            val sameActivityGUID = params.getValue("guid")?.toLongOrNull() ?: -1L
            val sameActivityURL = params.getValue("url") ?: "-1"

            GlobalScope.launch(Dispatchers.IO) {

                with(c) {

                    // With no dao, nothing is navigated and the link is dropped without any
                    // message.
                    val dao = dao ?: return@launch

                    // A positive guid takes precedence over the url. If no section has that guid,
                    // the url (if any) is opened in a new activity instead.
                    if (sameActivityGUID > 0L) {

                        // All sections are loaded and searched in memory. A guid of 0 or below
                        // skips this branch entirely, so guid=0 is handled through the url.
                        val section = dao.getSectionsWithFullContent().find { it.guid == sameActivityGUID }
                            ?: return@launch run {
                                if (sameActivityURL != "-1") launch(Dispatchers.Main) {
                                    NavUtils.openLinkInNewActivity(
                                        navigator,
                                        sameActivityURL
                                    )
                                }
                            }

                        // navigator is only touched on Dispatchers.Main, and rebuild receives the
                        // found section converted with toBrief.
                        launch(Dispatchers.Main) { navigator.rebuild(section.toBrief()) }
                        return@launch
                    }

                    if (sameActivityURL == "-1") return@launch

                    // Only urls containing /p/ are looked up among stored sections, by exact url.
                    // For example, a url ending in /p/menu matches only a section whose url is
                    // exactly that string, and any other url goes straight to a new activity.
                    val isSubActivityURL = sameActivityURL.contains("/p/")

                    if (isSubActivityURL) {

                        val section = dao.getSectionsWithFullContent().find { it.url == sameActivityURL }
                            ?: return@launch run {
                                launch(Dispatchers.Main) {
                                    NavUtils.openLinkInNewActivity(
                                        navigator,
                                        sameActivityURL
                                    )
                                }
                            }

                        launch(Dispatchers.Main) { navigator.rebuild(section.toBrief()) }
                        return@launch
                    }

                    launch(Dispatchers.Main) {
                        NavUtils.openLinkInNewActivity(
                            navigator,
                            sameActivityURL
                        )
                    }
                }
            }
        }
    }
}
