/*
 * Holds one comment record as read by Moshi, mapping JSON keys such as comment_id onto nullable
 * properties.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * commentId and creator are typed Any?, so Moshi accepts whatever JSON value appears there.
 */
data class Comment(
    @Json(name = "comment_id") var commentId: Any?,
    @Json(name = "creator") var creator: Any?,
    @Json(name = "id") var id: Long?,
    @Json(name = "realeaseDate") var realeaseDate: String?,
    @Json(name = "realeaseDateUtc") var realeaseDateUtc: String?,
    @Json(name = "text") var text: String?,
    @Json(name = "updateDate") var updateDate: String?,
    @Json(name = "updateDateUtc") var updateDateUtc: String?
)
