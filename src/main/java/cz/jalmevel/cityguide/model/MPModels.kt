/*
 * Data classes for the marketplace service's replies and requests. Classes that travel in Android
 * bundles extend SerialParcelable, which writes the whole object graph into the Parcel with Java
 * serialization. For that reason every class reachable from their fields implements Serializable.
 * Response wrappers such as MPItemsResponse do not implement Parcelable at all.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.Date

/*
 * Marketplace (MP) models: JSON of the marketplace service (Moshi); they travel in bundles as
 * Parcelables written through Java serialization.
 */

/** Parcelable through Java serialization. */
abstract class SerialParcelable : Parcelable, Serializable {
    override fun describeContents() = 0
    /**
     * The whole object goes in as one serialized value, so a field whose class is not Serializable
     * makes writing fail at run time with NotSerializableException.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    /**
     * Each subclass needs its own CREATOR field built from this class, because Android looks that
     * field up by name through reflection when it reads the Parcel back.
     */
    class Creator<T : SerialParcelable>(private val cls: Class<T>) : Parcelable.Creator<T> {
        // cast throws if the stream holds a different class, and !! throws if it holds null.
        override fun createFromParcel(source: Parcel): T = cls.cast(source.readSerializable())!!
        // newArray builds a real array of T through reflection, because a generic Kotlin array
        // cannot be created for an erased type parameter.
        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(cls, size) as Array<T?>
    }
}

/** An offer or request of the marketplace. */
class MPItem(
    var id: Long? = null,
    var title: String? = null,
    var text: String? = null,
    var textHtml: String? = null,
    /** text as block JSON */
    var textBlocks: String? = null,
    var images: List<MpImage>? = null,
    var dates: List<MpDates>? = null,
    var price: Double? = null,
    var location: MpLocation? = null,
    var contacts: List<MpContact>? = null,
    var rating: MpRating? = null,
    var parent: MpParent? = null,
    var iconUrl: String? = null,
    /** hex colour */
    var color: String? = null,
    var updateDate: String? = null,
    var state: String? = null
) : SerialParcelable() {
    companion object {
        @JvmField
        val CREATOR = Creator(MPItem::class.java)
    }
}

class MpImage(var id: Long? = null, var url: String? = null) : Serializable

class MpDates(var startDate: Date? = null, var endDate: Date? = null) : Serializable

class MpLocation(var latitude: Double? = null, var longitude: Double? = null, var place: String? = null) : Serializable

class MpContact(var name: String? = null, var text: String? = null, var phone: String? = null, var email: String? = null) : Serializable

class MpRating(var currentValue: Double? = null, var voteNumber: Int? = null) : Serializable

/** the category (slug) an item belongs to */
class MpParent(var slug: String? = null) : Serializable

/** What the user may do in a category. */
class BasicConf(var actionsAvailable: List<MPAction>? = null) : SerialParcelable() {
    companion object {
        @JvmField
        val CREATOR = Creator(BasicConf::class.java)
    }
}

/**
 * actionType is the only required field; an action without authorizationType keeps it null.
 */
class MPAction(var actionType: MPActionType, var authorizationType: MPAuthorizationType? = null) : Serializable

enum class MPActionType { ADD, COMMENT, MODIFIE, RATING, REMOVE, REPORT }

enum class MPAuthorizationType { LOGIN_REQUIRED }

/** Filter settings of a category, passed on to the filter and create screens. */
class FilterConf : SerialParcelable() {
    companion object {
        @JvmField
        val CREATOR = Creator(FilterConf::class.java)
    }
}

/** Items of a category with its settings. */
class MPItemsResponse(
    var items: List<MPItem>? = null,
    var basicConf: BasicConf? = null,
    var filterConf: FilterConf? = null
)

/** Reply to a change of one item; [errorCode] null means OK. */
class MPItemResponse(var errorCode: Any? = null, var item: MPItem? = null)

class MpCommentReq(var text: String, var itemId: Long?, var commentId: Long? = null)

class MpCommentsRes(var commentThreads: List<CommentThread>? = null)

class CommentThread(var main: Comment? = null, var commentReactions: List<Comment>? = null)
