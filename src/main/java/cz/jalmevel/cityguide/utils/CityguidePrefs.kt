/*
 * Keeps the app's persistent state in two SharedPreferences stores: `prefs` holds most keys, and
 * `prefsSurvey` holds survey answers and the set of sent surveys. Plain values (flags, counters,
 * timestamps) are stored directly. Structured values (maps, users, notification times, guid sets)
 * are turned into a JSON string by TypeConvertors on write and parsed back on read. Every add or
 * remove is therefore a read-modify-write: the whole value is loaded, changed in memory and
 * written back, and nothing here serialises concurrent callers. Per-entity keys join a constant
 * prefix with a guid or id, and writes go through the core-ktx `edit` block, which applies
 * asynchronously by default.
 */
package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

class CityguidePrefs {
    companion object {
        /**
         * Both stores are built on first access through the lazy delegate, so no storage is
         * touched until some getter or setter runs.
         */
        val prefs: SharedPreferences by lazy(PrefsInitializer())
        val prefsSurvey: SharedPreferences by lazy(PrefsSurveyInitializer())

        //region CONSTANTS
        // todo udelat seznamy seznam tech key pro jednotlive prefy, zustavaji jen 1-2
        private const val SMS_CODE = "SMS_CODE"
        private const val SMS_REGISTRATION_USER = "SMS_REGISTRATION_USER"
        private const val NEW_EVENTS_FILTER = "NEW_EVENTS_FILTER"
        private const val USER_INFO = "USER_INFO"
        private const val FAVORITE_GUIDS = "FAVORITE_GUIDS" // TODO dat pro jistotu i string verzi
        private const val LOCALIZED_NOTIF = "LOCALIZED_NOTIF"
        private const val NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN"
        private const val INCOMPLETE_DEFECTS = "INCOMPLETE_DEFECTS"
        private const val TUTORIAL_SHOWED = "TUTORIAL_SHOWED"
        private const val FIREBASE_AUTH_TOKEN = "FIREBASE_AUTH_TOKEN"
        private const val LAST_VERSION = "LAST_VERSION"
        private const val NEW_MESSAGES_COUNT = "NEW_MESSAGES_COUNT"
        private const val LAST_LAUNCHED_TIME = "LAST_LAUNCHED_TIME"
        private const val LAST_UPDATED_TIME = "LAST_UPDATED_TIME"
        private const val LAST_MESSAGE_RELEASE_TIME = "LAST_MESSAGE_RELEASE_TIME"
        private const val UPDATE_LAST_PLANNED = "UPDATE_LAST_PLANNED"
        /**
         * The key builder adds its own underscore after this prefix, so guid 42 yields the key
         * ITEM_NOTIFIED__42. The getter and setter build it the same way, so they agree.
         */
        private const val ITEM_NOTIFIED_PREFIX = "ITEM_NOTIFIED_"
        private const val SECTION_SHOW_DATE = "SECTION_SHOW_DATE"
        /**
         * Unlike the notified prefix, this one is concatenated directly, so guid 42 yields
         * DEFECT_THUMBNAIL_42.
         */
        private const val DEFECT_THUMBNAIL_PREFIX = "DEFECT_THUMBNAIL_"
        private const val SENDED_SURVEY = "SENDED_SURVEY"
        private const val SURVEY = "SURVEY"
        private const val OPENED_ITEMS = "OPENED_ITEMS"
        private const val DEBUG_XML_URLS = "DEBUG_XML_URLS"
        private const val DASHBOARD_MAP = "DASHBOARD_MAP"
        //endregion

        //region SMS_CODE
        fun setSMSCode(code: String?) {
            prefs.edit {
                putString(SMS_CODE, code)
            }
        }

        fun getSMSCode(): String? {
            return prefs.getString(SMS_CODE, null)
        }
        //endregion

        //region SMS_REGISTRATION_USER
        fun setUserForSMS(user: SMSRegistrationResp.User?) {
            // The serialised user is stored as one string. On Android, putString with a null value
            // removes the key.
            val json = TypeConvertors().sMSUserToJson(user)

            prefs.edit {
                putString(SMS_REGISTRATION_USER, json)
            }
        }

        fun getUserForSMS(): SMSRegistrationResp.User? {
            val json = prefs.getString(SMS_REGISTRATION_USER, null)
            return TypeConvertors().sMSUserFromJson(json)
        }
        //endregion

        //region NEW_EVENTS_FILTER

        fun getNewEventsFilter(): TreeMap<String, Set<String>>? {
            val json = prefs.getString(NEW_EVENTS_FILTER, null)
            return TypeConvertors().mapSSetSFromJson(json)
        }

        /**
         * Inserts only when the key is absent, so an existing entry keeps its old values. With
         * {"a": {"x"}} stored, addNewEventsFilter("a", {"y"}) leaves {"x"} in place, and a caller
         * wanting to replace it must remove the key first.
         */
        fun addNewEventsFilter(key: String, values: Set<String>) {
            var tm: TreeMap<String, Set<String>>? = getNewEventsFilter()
            if (tm == null) tm = TreeMap()
            // The safe call is only needed because tm is declared nullable; after the line above
            // it is never null here.
            if (tm?.containsKey(key) != true) tm.put(key, values)

            setNewEventsFilter(tm)
        }

        fun removeNewEventsFilter(key: String) {
            var tm: TreeMap<String, Set<String>>? = getNewEventsFilter()
            // When nothing is stored yet, an empty map is created and written back, so removing
            // from a missing filter still persists an empty map.
            if (tm == null) tm = TreeMap()
            tm?.remove(key)
            setNewEventsFilter(tm)
        }

        fun setNewEventsFilter(tm: TreeMap<String, Set<String>>) {
            val json = TypeConvertors().mapSSetSToJson(tm)

            prefs.edit {
                putString(NEW_EVENTS_FILTER, json)
            }
        }
        //endregion

        //region USER_INFO
        fun setUserInfo(userInfo: UserInfo?) {
            val json = TypeConvertors().userInfoToJson(userInfo)

            prefs.edit {
                putString(USER_INFO, json)
            }
        }

        fun getUserInfo(): UserInfo? {
            val json = prefs.getString(USER_INFO, null)
            return TypeConvertors().userInfoFromJson(json)
        }
        //endregion

        //region FAVORITE_GUIDS
        fun addFavoriteItem(guid: Long) {
            // getFavoriteItems returns a freshly built set, so adding to it does not touch stored
            // data until setFavoriteItems writes it back.
            val list = getFavoriteItems()
            list.add(guid)

            setFavoriteItems(list)
        }

        fun removeFavoriteItem(guid: Long) {
            val favorites = getFavoriteItems()
            favorites.remove(guid)

            setFavoriteItems(favorites)
        }

        /**
         * Vzhledem k tomu, že v datovém úložišti SharedPreferences nelze uložit set Long,
         * tak se tu provádí jeho převod na [HashSet<String>]
         */
        fun setFavoriteItems(favorites: HashSet<Long>) {
            // Each guid is stored in decimal form, for example 1001L becomes "1001", which the
            // getter parses back.
            val set = HashSet<String>()
            favorites.forEach {
                set.add(it.toString())
            }

            prefs.edit {
                putStringSet(FAVORITE_GUIDS, set)

            }
        }

        /**
         * @return [HashSet]
         */
        fun getFavoriteItems(): HashSet<Long> {
            val res: HashSet<Long> = HashSet()
            // Every stored string is parsed with toLong, so any entry that is not a decimal long
            // throws NumberFormatException here.
            prefs.getStringSet(FAVORITE_GUIDS, HashSet())?.forEach { guidStr -> res.add(guidStr.toLong()) }

            return res
        }
        //endregion

        //region LOCALIZED_NOTIF
        fun addLocalizedNotif(name: String) {
            val orig = getLocalizedNotif()
            // The set from getStringSet must not be modified in place, so it is copied before the
            // change and the copy is written.
            val set = HashSet(orig)
            set.add(name)

            prefs.edit { putStringSet(LOCALIZED_NOTIF, set) }
        }

        fun removeLocalizedNotif(name: String) {
            val orig = getLocalizedNotif()
            val set = HashSet(orig)
            set.remove(name)

            prefs.edit { putStringSet(LOCALIZED_NOTIF, set) }
        }

        fun getLocalizedNotif(): Set<String> {
            return prefs.getStringSet(LOCALIZED_NOTIF, HashSet()) ?: setOf()
        }
        //endregion

        //region NOTIFICATION_SHOWN
        fun addNotificationShown(guid: Long) {
            // A missing or unparseable list starts as an empty list, so the first call creates a
            // one-entry list.
            val list = getNotificationSownList() ?: arrayListOf()
            // Each guid has at most one entry. A repeat call only refreshes shownTime on that
            // entry, so the list does not grow with duplicates.
            val geonotifTime = list.firstOrNull { it.guid == guid }
            if (geonotifTime != null) {
                geonotifTime.shownTime = Date().time
            } else list.add(GeonotifTime(guid, Date().time))

            // The write is skipped when the converter returns null, leaving the previous stored
            // list as it was.
            TypeConvertors().geonotifTimeToJson(list)?.let {
                prefs.edit { putString(NOTIFICATION_SHOWN, it) }
            }
        }

        fun getNotificationShown(guid: Long): GeonotifTime? {
            // Returns null both when nothing is stored and when the guid has no entry.
            val list = getNotificationSownList() ?: return null

            return list.firstOrNull { it.guid == guid }
        }

        fun getNotificationSownList(): ArrayList<GeonotifTime>? {
            // An empty string rather than null is passed to the converter when the key is missing.
            val json = prefs.getString(NOTIFICATION_SHOWN, "")
            return TypeConvertors().geonotifTimeFromJson(json)?.toCollection(ArrayList())
        }
        //endregion

        //region TUTORIAL_SHOWED
        fun setTutorialShown() {
            prefs.edit {
                putBoolean(TUTORIAL_SHOWED, true)
            }
        }

        fun getTutorialShown(): Boolean {
            return prefs.getBoolean(TUTORIAL_SHOWED, false)
        }
        //endregion

        //region FIREBASE_AUTH_TOKEN
        fun setFirebaseAuthToken(token: String) {
            prefs.edit {
                putString(FIREBASE_AUTH_TOKEN, token)
            }
        }

        fun getFirebaseAuthToken(): String {
            // An absent token is reported as an empty string, never null.
            return prefs.getString(FIREBASE_AUTH_TOKEN, "") ?: ""
        }
        //endregion

        //region LAST_VERSION
        fun setLastVersion() {
            prefs.edit {
                // Always stores 1, whatever the caller's state, so after any call getLastVersion
                // returns 1.
                putInt(LAST_VERSION, 1)
            }
        }

       fun getLastVersion(): Int? {
            val lastVersion = prefs.getInt(LAST_VERSION, -1)
            // -1 is the "never set" marker and is mapped to null. A real stored value of -1 would
            // read back as null too.
            return if (lastVersion == -1) null else lastVersion
        }
        //endregion

        //region NEW_MESSAGES_COUNT
        fun getNewMessagesCount() = prefs.getInt(NEW_MESSAGES_COUNT, 0)

        /**
         * Writes through edit, so the call returns Unit and the write is applied asynchronously.
         */
        fun saveNewMessagesCount(count: Int) = prefs.edit { putInt(NEW_MESSAGES_COUNT, count) }

        fun clearNewMessagesCount() = saveNewMessagesCount(0)
        //endregion

        //region LAST_LAUNCHED_TIME
        fun isFirstLaunch(): Boolean {
             // Zero is the "never saved" marker, so a saved Date(0) would also count as a first
             // launch.
             return getLastLaunched() == 0L
        }

        /**
         * Pamatuje si, kdy se aplikace naposled spustila.
         * Při prvním spuštění [getLastLaunched] vrátí 0
         */
        fun getLastLaunched(): Long {
            return prefs.getLong(LAST_LAUNCHED_TIME, 0)
        }

        fun saveLastLaunched(date: Date = Date()) = prefs.edit { putLong(LAST_LAUNCHED_TIME, date.time) }
        //endregion

        fun getLastUpdateDate(): Date {
            // When no update was ever saved this yields Date(0), the epoch.
            return Date(getLastUpdateTime())
        }

        fun getLastUpdateTime(): Long {
            return prefs.getLong(LAST_UPDATED_TIME, 0)
        }

        fun saveLastUpdateTime(date: Date = Date()) = prefs.edit { putLong(LAST_UPDATED_TIME, date.time) }

        fun getLastMessageReleaseDate(): Date = Date(prefs.getLong(LAST_MESSAGE_RELEASE_TIME, 0))

        fun saveLastMessageReleaseDate(date: Date? = Date()) =
                prefs.edit { putLong(LAST_MESSAGE_RELEASE_TIME, date?.time ?: 0L) }

        //region ITEM_NOTIFIED
        fun getItemNotificationShowed(item: Item): Long? {
            val key = "${ITEM_NOTIFIED_PREFIX}_${item.guid}"

            // Zero means never notified and is mapped to null. Any other value is the millisecond
            // time of the last setItemNotificationShowed call.
            return prefs.getLong(key, 0L)
                    .let {
                        if (it == 0L) null else it
                    }
        }

        fun setItemNotificationShowed(item: Item) {
            val key = "${ITEM_NOTIFIED_PREFIX}_${item.guid}"

            prefs.edit {
                putLong(key, Date().time)
            }
        }

        /**
         * Uchovává datum poslední plánované aktualizace dat
         */
        fun getLastPlannedUpdate(): Long {
            return prefs.getLong(UPDATE_LAST_PLANNED, 0)
        }

        fun setLastPlannedUpdate() {
            prefs.edit {
                putLong(UPDATE_LAST_PLANNED, Date().time)
            }
        }
        //endregion

        //region SECTION_SHOW_DATE
        fun setItemCountShowDate(sectionItemId: Long) {
            prefs.edit {
                // For section item 7 the key is SECTION_SHOW_DATE_7. Each id keeps only its latest
                // show time.
                putLong("${SECTION_SHOW_DATE}_$sectionItemId", Date().time)
            }
        }

        fun getItemCountShowDate(sectionItemId: Long): Date {
            // An id that was never shown returns Date(0).
            return Date(prefs.getLong("${SECTION_SHOW_DATE}_$sectionItemId", 0))
        }
        //endregion

        fun getSurveyForGuid(guid: Long): TreeMap<String, String>? {
            // Answers for one guid live under SURVEY_<guid> in the survey store as a
            // question-to-answer map.
            val json = prefsSurvey.getString("${SURVEY}_$guid", null)
            return TypeConvertors().mapSSFromJson(json)
        }

        fun addSurvayForGuid(guid: Long, question: String, answer: String) {
            val json = prefsSurvey.getString("${SURVEY}_$guid", null)

            // Starts from the stored map, or an empty one, so earlier answers are kept. Answering
            // the same question again overwrites its previous answer.
            val tm = TypeConvertors().mapSSFromJson(json) ?: TreeMap()
            tm[question] = answer

            val newJson = TypeConvertors().mapSSToJson(tm)
            // Nothing is written when serialisation yields null.
            newJson?.let { prefsSurvey.edit { putString("${SURVEY}_$guid", it) } }
        }

        //region klice pro statistiky
        fun isSurveySent(guid: Long): Boolean {
            // The sent-survey set holds guids as strings, so lookups compare guid.toString(); an
            // absent key means no survey has been sent.
            val json = prefsSurvey.getString(SENDED_SURVEY, null) ?: return false

            return (TypeConvertors().longSetFromJson(json) ?: TreeSet())
                    .contains(guid.toString())
        }

        fun addSendedSurvayForGuid(guid: Long) {
            // todo predelat na set
            val json = prefsSurvey.getString(SENDED_SURVEY, null)
            // Read-modify-write of the whole sent set. Adding a guid that is already present
            // leaves the set unchanged.
            val set = TypeConvertors().longSetFromJson(json) ?: TreeSet()
            set.add(guid.toString())

            val newJson = TypeConvertors().longSetToJson(set)
            newJson?.let { prefsSurvey.edit { putString(SENDED_SURVEY, it) } }
        }

        fun isItemOpened(guid: Long?): Boolean {
            // A null guid is never reported as opened.
            guid ?: return false
            val json = prefs.getString(OPENED_ITEMS, null) ?: return false

            return (TypeConvertors().longSetFromJson(json) ?: TreeSet())
                    .contains(guid.toString())
        }

        fun itemOpened(guid: Long) {
            // todo predelat na set
            val json = prefs.getString(OPENED_ITEMS, null)
            val set = TypeConvertors().longSetFromJson(json) ?: TreeSet()
            set.add(guid.toString())

            val newJson = TypeConvertors().longSetToJson(set)
            // Unlike the survey version, this writes even a null result, and putString with null
            // removes the key, which clears every opened marker.
            prefs.edit { putString(OPENED_ITEMS, newJson) }
        }
        //endregion

        //region DEFECT_THUMBNAIL_
        @Deprecated("presunuto do defectsUtils")
        fun getThumbnailForDefect(guid: Long): String? {
            return prefs.getString("$DEFECT_THUMBNAIL_PREFIX$guid", null)
        }

        @Deprecated("presunuto do defectsUtils")
        fun saveThumbnailForDefect(guid: Long, thumbnailPath: String) {
            prefs.edit {
                putString("$DEFECT_THUMBNAIL_PREFIX$guid", thumbnailPath)
            }
        }
        //endregion

        /**
         * Přidává testovací url na vrchol seznamu testovacích url
         */
        fun addTestXmlUrl(xmlUrl: String) {
            val list = getTestXmlUrls().toMutableList()
            // The new URL goes to index 0 so the list stays newest first. A URL that is already
            // present is added again rather than moved.
            list.add(0, xmlUrl)

            // URLs are joined with ";;", so ["b", "a"] is stored as "b;;a". A URL that itself
            // contains ";;" reads back as several entries.
            val jsonified = list.joinToString(separator = ";;")
            prefs.edit {
                putString(DEBUG_XML_URLS, jsonified)
            }
        }

        fun getTestXmlUrls(): List<String> {
            val jsonified = prefs.getString(DEBUG_XML_URLS, null)
            return jsonified?.split(";;") ?: listOf()

        }

        fun saveDashboardMap(map: Map<Long, Int>) {
            val jsonified = TypeConvertors().dashboardMapToJson(map)
            prefs.edit {
                // commit() writes synchronously inside the block, and afterwards the edit block
                // also calls apply on the same editor.
                putString(DASHBOARD_MAP, jsonified)
                    .commit() // nejsem si jist, jestli chceme commit
            }
        }

        fun loadDashboardMap(): Map<Long, Int> {
            val jsonified = prefs.getString(DASHBOARD_MAP, "") // FIXME: mel bych radsi vratit `null`?
            // When the converter yields null, an empty LinkedHashMap is returned, so callers
            // always get a map and never null.
            return TypeConvertors().dashboardMapFromJson(jsonified) ?: LinkedHashMap()
        }
    }
}
