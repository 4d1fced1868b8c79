/*
 * Keeps this device's notification tags on the OneSignal push service in line with the
 * notification categories in the settings. The tag sync (removeAllUnusedTags, which
 * handleOnAppStart runs) fetches the current tags asynchronously, deletes those no longer wanted,
 * and then fills storedSegments. Category switches are kept as bits packed four to a tag:
 * "notif<k>" holds a decimal number whose binary digits are bits 4k to 4k+3. isNotifChecked and
 * notifCheck read and write those bits through storedSegments, so they only work after the fetch
 * callback has run.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.et_kutils.lets
import org.json.JSONException
import org.json.JSONObject

object OneSignalHandler {
    /**
     * Local copy of the tags last sent. It stays null until the getTags callback sets it, and
     * subscribeStringSegment keeps it up to date.
     */
    private var storedSegments: MutableMap<String, String>? = null

    fun handleOnAppStart() {
        val notifikace_new2 = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new2" }?.second as? Notifications

        if(CityguidePrefs.isFirstLaunch()) {
            val notifikace = c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
            val notifikace_new = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
            val tasgForNewNotifs = getTasgForNewNotifs()
            if (notifikace != null || notifikace_new != null || tasgForNewNotifs != null) {
                val tags = mutableMapOf<String, String>()
                notifikace?.let { tags.putAll(it) }
                notifikace_new?.pushCategoryGroups?.forEach {
                    it?.pushCategories?.forEach {
                        lets(it?.id, it?.name) { id: String, _: String ->
                            tags[id] = "1"
                        }
                    }
                }
            }
        }

        // Runs on every start, first launch or not.
        removeAllUnusedTags()
        getTasgForNewNotifs()
    }

    /**
     * Splits the index into the tag group (bitIndex/4) and the bit inside it (bitIndex%4). It
     * reads character 3-bit of the four-digit binary value, so bit 0 is the rightmost digit. For
     * example, bitIndex 6 reads bit 2 of "notif1". It returns false if the segments are not loaded
     * yet, the key is missing, or the index falls outside the string.
     */
    fun isNotifChecked(bitIndex: Int): Boolean {
        val bit = bitIndex%4
        val key = bitIndex/4
        val v = storedSegments?.get("notif$key")?.toBinary(4)
        return v?.getOrNull(3-bit)?.let { it=='1' } ?: false
    }

    /**
     * Changes one binary digit and sends the value back as a decimal string. For example, "0101"
     * with bitIndex 1 set to true becomes "0111", which is sent as "7". Nothing happens if the
     * segments are not loaded or the group key is absent.
     */
    fun notifCheck(bitIndex: Int, value: Boolean) {
        val bit = bitIndex%4
        val key = bitIndex/4
        storedSegments?.get("notif$key")?.toBinary(4)?.let {
            val vb = it.replaceRange(3-bit, 4-bit, if(value) "1" else "0")
            val vd = vb.toInt(2).toString()
            subscribeStringSegment("notif$key", vd)
        }
    }

    /**
     * Finds the highest bitIndex among the categories of pushCategoryGroupsNew and returns keys
     * notif0 to notif(max/4), all with null values. For example, a maximum of 9 gives notif0,
     * notif1 and notif2. It returns null if there is no such settings entry, no category, or the
     * top category has no bitIndex.
     */
    fun getTasgForNewNotifs(): HashMap<String, String?>? {
        val notifikace_new2 = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new2" }?.second as? Notifications
        val maxBit = notifikace_new2?.pushCategoryGroupsNew?.flatMap { it?.pushCategories ?: emptyList() }?.maxByOrNull { it?.bitIndex ?: -1 }?.bitIndex
        maxBit?.let {
            val nm = HashMap<String, String?>()
            for(i in 0..it/4) {
                nm["notif$i"] = null
            }
            return nm
        }
        return null
    }

    /**
     * Null both before the fetch and when no tags are stored.
     */
    val subscribedValueSegments: Map<String, String>? get() = storedSegments?.let { if(it.isEmpty()) null else it }

    /**
     * If putting the value into the JSON fails, the error is printed and sendTags still runs. The
     * local map is updated only if it has already been created.
     */
    fun subscribeStringSegment(key: String, value: String) {
        val tags = JSONObject()
        try {
            tags.put(key, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OneSignal.sendTags(tags)
        storedSegments?.put(key, value)
        println("XXXX sendTags: $key $value")
    }

    fun removeAllUnusedTags() {
        val notifikace = c.settingsCategories.map.firstOrNull { it.first == "notifikace" }?.second as? Map<String, String>
        val notifikace_new = c.settingsCategories.map.firstOrNull { it.first == "notifikace_new" }?.second as? Notifications
        val tasgForNewNotifs = getTasgForNewNotifs()
        val tags = mutableMapOf<String, String>()
        notifikace?.forEach { tags.put(it.key, "1") }
        notifikace_new?.pushCategoryGroups?.forEach {
            it?.pushCategories?.forEach { it?.id?.let { tags.put(it, "1") } }
        }
        tasgForNewNotifs?.forEach {
            // "15" is binary 1111, so a new group starts with all four categories on.
            tags.put(it.key, "15")
        }
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(strs: JSONObject?) {
                val tagsOld = mutableMapOf<String, String>()
                if (strs != null) {
                    strs.keys()?.let {
                        try {
                            while (it.hasNext()) {
                                val key = it.next()
                                tagsOld[key] = strs.getString(key)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: ClassCastException) {
                            e.printStackTrace()
                        }
                    }
                }
                // The new map replaces storedSegments before any tag is deleted or resent.
                val storedSegments = mutableMapOf<String, String>()
                this@OneSignalHandler.storedSegments = storedSegments

                // Removes every server tag whose key is not among the wanted keys.
                tagsOld.filter { !tags.keys.contains(it.key) }.keys.forEach {
                    OneSignal.deleteTag(it)
                }

                val tagsOldIn = tagsOld.filter { tags.keys.contains(it.key) }
                // Defaults go in first, then existing server values overwrite them, so user
                // choices survive. For example, an existing notif0 of "5" stays "5", while a new
                // notif1 gets "15".
                storedSegments.putAll(tags)
                storedSegments.putAll(tagsOldIn)
                storedSegments.forEach {
                    OneSignal.sendTag(it.key, it.value)
                }
            }
        })
    }
}
