/*
 * Small helpers used across the library: a guard that runs a block only for two non-null values,
 * accent stripping, blank-to-null, digit spacing for screen readers, and LiveData observation that
 * stops after the first value. normalize decomposes text to NFD, so each accent becomes a separate
 * combining mark that the \p{Mn} regex then drops. Both observeOnce variants wrap the caller's
 * observer in one that unregisters itself before forwarding.
 */
package cz.jalmevel.et_kutils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.text.Normalizer

/**
 * Zavolá [block], jen když jsou obě hodnoty nenulové.
 */
inline fun <A : Any, B : Any, R> lets(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

/**
 * Text bez diakritiky ("Žluťoučký" -> "Zlutoucky").
 */
fun String.normalize(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

/**
 * Null místo prázdného textu.
 */
fun String?.notBlank(): String? = this?.takeIf { it.isNotBlank() }

/**
 * Mezera za každým znakem, aby čtečka četla číslo po cifrách ("123" -> "1 2 3").
 */
fun spaceAfterChar(text: String?): String = text?.toList()?.joinToString(" ") ?: ""

/**
 * Předá [observer] jen první hodnotu, pak se odhlásí.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            // The wrapper is removed before forwarding, so it sees at most one value even if the
            // callback changes the source; with observeForever nothing else would ever remove it.
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}

/**
 * Jako [observeOnce], ale jen během života [LifecycleOwner].
 */
fun <T> LifecycleOwner.observeOnce(liveData: LiveData<T>, observer: Observer<T>) {
    liveData.observe(this, object : Observer<T> {
        override fun onChanged(t: T) {
            // Removal is by the wrapper instance, so other observers of liveData stay attached; if
            // the owner is destroyed before any value arrives, LiveData drops the wrapper and
            // observer never runs.
            liveData.removeObserver(this)
            observer.onChanged(t)
        }
    })
}
