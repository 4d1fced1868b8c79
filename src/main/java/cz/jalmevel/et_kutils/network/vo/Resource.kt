/*
 * Wraps a load result with its status; only error sets message, and data defaults to null for
 * loading and error.
 */
package cz.jalmevel.et_kutils.network.vo

enum class Status { SUCCESS, ERROR, LOADING }

/**
 * Stav síťového požadavku s daty.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String? = null) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        /**
         * An error may still carry data alongside the message.
         */
        fun <T> error(message: String?, data: T? = null): Resource<T> = Resource(Status.ERROR, data, message)

        fun <T> loading(data: T? = null): Resource<T> = Resource(Status.LOADING, data)
    }
}
