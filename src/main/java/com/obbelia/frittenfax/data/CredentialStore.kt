/*
 * Keeps the FRITZ!Box host, user and password as three string preferences in the app DataStore.
 * save writes all three in one edit, and clear removes all three. load reads one snapshot and
 * returns null when the host is missing or blank. A missing user or password comes back as an
 * empty string.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.flow.first

/** Der gespeicherte Zugang zur FRITZ!Box im DataStore der App. */
class CredentialStore(context: Context) {

    private val store = context.applicationContext.appDataStore

    /** Der gespeicherte Zugang; null ohne gespeicherte Adresse. */
    suspend fun load(): FritzCredentials? {
        val prefs = store.data.first()
        // A blank saved host counts as no credentials, even if a user or password is stored.
        val host = prefs[HOST]?.takeIf { it.isNotBlank() } ?: return null
        return FritzCredentials(host, prefs[USER].orEmpty(), prefs[PASSWORD].orEmpty())
    }

    suspend fun save(credentials: FritzCredentials) {
        store.edit {
            it[HOST] = credentials.host
            it[USER] = credentials.user
            it[PASSWORD] = credentials.password
        }
    }

    suspend fun clear() {
        store.edit {
            it.remove(HOST)
            it.remove(USER)
            it.remove(PASSWORD)
        }
    }

    private companion object {
        val HOST = stringPreferencesKey("cred_host")
        val USER = stringPreferencesKey("cred_user")
        val PASSWORD = stringPreferencesKey("cred_password")
    }
}
