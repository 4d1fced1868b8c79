// Stand-in for play-services-tasks (not served by any registry): tasks that are already finished when returned.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

internal val mainThread = Handler(Looper.getMainLooper())

/** The outcome of work the stand-ins did in memory; listeners run on the main looper, as in the SDK. */
class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isComplete get() = true
    val isSuccessful get() = exception == null
    val result: T? get() = value

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        mainThread.post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T?) = Task(result, null)

    @JvmStatic
    fun <T> forException(e: Exception) = Task<T>(null, e)
}
