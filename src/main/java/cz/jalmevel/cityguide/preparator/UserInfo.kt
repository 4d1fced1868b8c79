package cz.jalmevel.cityguide.preparator

/**
 * Contact details the user filled in (prefilled e.g. into bookings).
 */
data class UserInfo(
    var firstname: String? = null,
    var surname: String? = null,
    var email: String? = null,
    var phone: String? = null
)
