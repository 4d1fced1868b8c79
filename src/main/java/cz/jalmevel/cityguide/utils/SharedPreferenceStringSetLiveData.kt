package cz.jalmevel.cityguide.utils

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/** The string set stored under [key], re-emitted whenever that key changes while observed. */
class SharedPreferenceStringSetLiveData(
    private val prefs: SharedPreferences,
    private val key: String,
    private val default: Set<String>
) : LiveData<Set<String>?>() {

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key) value = prefs.getStringSet(key, default)
    }

    override fun onActive() {
        value = prefs.getStringSet(key, default)
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
