/*
 * Only the four @TypeConverter methods are Room converters: Date is stored as epoch milliseconds
 * and StringPath as its string. The other pairs turn values to and from JSON through one shared
 * Moshi, using the parameterized types in the companion. Writers map null to null. The map and set
 * readers copy the decoded result into sorted TreeMap or TreeSet.
 */
package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.model.PaymentInfo
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.GeonotifTime
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_importer.data.type.StringPath
import timber.log.Timber
import java.lang.reflect.Type
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

/**
 * Room column converters and the JSON (Moshi) form of the values kept in preferences and
 * attribute values. A JSON reader returns null for null, blank or malformed input.
 */
class TypeConvertors {

    /**
     * Null stays null both ways, so nullable columns round-trip.
     */
    @TypeConverter
    fun dateToLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun longToDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun pathToString(path: StringPath?): String? = path?.value

    @TypeConverter
    fun stringToPath(value: String?): StringPath? = value?.let { StringPath(it) }

    fun sMSUserToJson(user: SMSRegistrationResp.User?): String? = toJson(user, SMSRegistrationResp.User::class.java)
    fun sMSUserFromJson(json: String?): SMSRegistrationResp.User? = fromJson(json, SMSRegistrationResp.User::class.java)

    fun userInfoToJson(userInfo: UserInfo?): String? = toJson(userInfo, UserInfo::class.java)
    fun userInfoFromJson(json: String?): UserInfo? = fromJson(json, UserInfo::class.java)

    fun mapSSetSToJson(map: TreeMap<String, Set<String>>): String? = toJson(map, MAP_S_SET_S)
    /**
     * Moshi decodes into a plain Map, and the copy into a TreeMap makes keys iterate sorted:
     * {"b":…,"a":…} yields a before b.
     */
    fun mapSSetSFromJson(json: String?): TreeMap<String, Set<String>>? =
        fromJson<Map<String, Set<String>>>(json, MAP_S_SET_S)?.let { TreeMap(it) }

    fun mapSSToJson(map: TreeMap<String, String>): String? = toJson(map, MAP_S_S)
    fun mapSSFromJson(json: String?): TreeMap<String, String>? =
        fromJson<Map<String, String>>(json, MAP_S_S)?.let { TreeMap(it) }

    /** A set of ids kept as strings. */
    fun longSetToJson(set: Set<String>): String? = toJson(set, SET_S)
    /**
     * TreeSet orders strings lexicographically, so "10" comes before "9".
     */
    fun longSetFromJson(json: String?): TreeSet<String>? = fromJson<Set<String>>(json, SET_S)?.let { TreeSet(it) }

    fun geonotifTimeToJson(list: List<GeonotifTime>): String? = toJson(list, LIST_GEONOTIF)
    fun geonotifTimeFromJson(json: String?): List<GeonotifTime>? = fromJson(json, LIST_GEONOTIF)

    /** Dashboard order: section guid -> position. */
    fun dashboardMapToJson(map: Map<Long, Int>): String? = toJson(map, MAP_L_I)
    /**
     * JSON object names are strings, so a Long key is written as a name: {12: 3} becomes {"12":3}
     * and reads back with key 12.
     */
    fun dashboardMapFromJson(json: String?): Map<Long, Int>? = fromJson(json, MAP_L_I)

    /** Value of an SMS_PAYMENT attribute, e.g. {"phone":"90206","text":"PARK 1"}. */
    fun smsFromJson(json: String?): SMSInfo? = fromJson(json, SMSInfo::class.java)

    /** Value of a QR_CODE attribute, see [PaymentInfo]. */
    fun paymentFromJson(json: String?): PaymentInfo? = fromJson(json, PaymentInfo::class.java)

    /**
     * A null value returns null without creating an adapter.
     */
    private fun <T> toJson(value: T?, type: Type): String? = value?.let { moshi.adapter<T>(type).toJson(it) }

    /**
     * Null or blank input returns null before Moshi runs.
     */
    private fun <T> fromJson(json: String?, type: Type): T? =
        if (json.isNullOrBlank()) null
        else try {
            moshi.adapter<T>(type).fromJson(json)
        } catch (e: Exception) {
            // Any parse failure is logged with the offending text and becomes null, so callers
            // never see an exception from a reader.
            Timber.e(e, "Bad JSON: %s", json)
            null
        }

    companion object {
        /**
         * Built once on first use; KotlinJsonAdapterFactory lets it read Kotlin classes through
         * reflection.
         */
        private val moshi: Moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }
        /**
         * Parameterized types keep the element types that a raw Set or Map class would lose, so
         * Moshi picks matching element adapters; MAP_S_SET_S nests SET_S as its value type.
         */
        private val SET_S = Types.newParameterizedType(Set::class.java, String::class.java)
        private val MAP_S_S = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        private val MAP_S_SET_S = Types.newParameterizedType(Map::class.java, String::class.java, SET_S)
        /**
         * javaObjectType gives the boxed Long and Integer classes, since type arguments cannot be
         * primitives.
         */
        private val MAP_L_I = Types.newParameterizedType(Map::class.java, Long::class.javaObjectType, Int::class.javaObjectType)
        private val LIST_GEONOTIF = Types.newParameterizedType(List::class.java, GeonotifTime::class.java)
    }
}
