/*
 * Ready-made LiveData whose only value is null.
 */
package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData

/**
 * LiveData, která má jen hodnotu null.
 */
class AbsentLiveData<T> private constructor() : LiveData<T>() {
    init {
        // postValue sets the value on the main thread later, so it is still unset right after
        // create().
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
