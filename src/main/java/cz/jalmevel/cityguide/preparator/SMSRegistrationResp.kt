/*
 * An immutable reply holder; every field defaults to null, so an absent value reads as null.
 */
package cz.jalmevel.cityguide.preparator

/**
 * Reply of the SMS registration service; [user] is the registered user.
 */
data class SMSRegistrationResp(
    val errorCode: Int? = null,
    val user: User? = null
) {
    data class User(
        val id: Long? = null,
        val phone: String? = null,
        val name: String? = null
    )
}
