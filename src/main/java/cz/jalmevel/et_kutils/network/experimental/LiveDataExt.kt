/*
 * Kotlin-style LiveData combinators: zip merges two sources through a MediatorLiveData, and map
 * and switchMap delegate to Transformations.
 */
package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations

data class Tupple3<A, B, C>(val first: A, val second: B, val third: C)

/**
 * Dvojice posledních hodnot obou zdrojů, nová při každé změně kteréhokoli.
 */
fun <A, B> LiveData<A>.zip(other: LiveData<B>): LiveData<Pair<A?, B?>> {
    val result = MediatorLiveData<Pair<A?, B?>>()
    result.addSource(this) { result.value = Pair(it, other.value) }
    /**
     * Here value is the receiver's current value. Example: this emits 1 while other is unset,
     * giving (1, null); then other emits "x", giving (1, "x").
     */
    result.addSource(other) { result.value = Pair(value, it) }
    return result
}

fun <X, Y> LiveData<X>.map(transform: (X) -> Y): LiveData<Y> = Transformations.map(this) { transform(it) }

fun <X, Y> LiveData<X>.switchMap(transform: (X) -> LiveData<Y>): LiveData<Y> =
    Transformations.switchMap(this) { transform(it) }
