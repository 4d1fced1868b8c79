// Stand-in for play-services-tasks (not served by any registry): tasks that are already finished when returned.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

internal val mainThread = Handler(Looper.getMainLooper())

/** The outcome of work the stand-ins did in memory, which always succeeds; listeners run on the main looper, as in the SDK. */
class Task<T> internal constructor() {
    // Always true here, unlike Play services, where a failed task reports false.
    val isSuccessful get() = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        mainThread.post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
