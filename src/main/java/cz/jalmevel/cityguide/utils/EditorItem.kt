package cz.jalmevel.cityguide.utils

import java.io.Serializable

/** The editor-API record an item was made from; [creator] is the OneSignal id of its author. */
data class EditorItem(
    val id: Long? = null,
    val creator: String? = null,
    val published: Boolean? = null
) : Serializable {
    companion object {
        fun getPublishStateString(item: EditorItem?): String = when (item?.published) {
            true -> "Zveřejněno"
            false -> "Čeká na schválení"
            null -> ""
        }
    }
}

/** Text and phone number of an SMS payment. */
data class SMSInfo(val text: String? = null, val phone: String? = null) : Serializable
