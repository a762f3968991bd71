package com.obbelia.frittenfax.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

/** Welche Faxe schon gesehen wurden, im DataStore der App. */
class FaxState(context: Context) {

    /** Gesehen-Zustand der zuletzt gelisteten Faxe. */
    data class Snapshot(val seen: Set<String>)

    private val store = context.applicationContext.appDataStore

    /**
     * Gleicht den Zustand mit der aktuellen Liste ab: Namen, die nicht mehr gelistet
     * sind, werden vergessen.
     */
    suspend fun observe(names: List<String>): Snapshot {
        val listed = names.toSet()
        var seen = emptySet<String>()
        store.edit { prefs ->
            seen = prefs[SEEN].orEmpty().intersect(listed)
            prefs[SEEN] = seen
        }
        return Snapshot(seen)
    }

    suspend fun markSeen(name: String) {
        store.edit { it[SEEN] = it[SEEN].orEmpty() + name }
    }

    suspend fun clear() {
        store.edit { it.remove(SEEN) }
    }

    private companion object {
        val SEEN = stringSetPreferencesKey("fax_seen")
    }
}
