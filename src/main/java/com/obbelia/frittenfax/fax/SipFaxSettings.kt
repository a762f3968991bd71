/*
 * Stores the SIP fax settings in the DataStore named "sipfax". The receive switch lives in the
 * app-wide store instead. Each read takes a one-time snapshot with `first()`, and missing keys
 * fall back to defaults: CAPI transport, T38 ACCEPT, 8 ring seconds, false flags and empty
 * strings. `save` writes the sanitized account in one edit and the receive flag in a second edit
 * on the other store. The password is kept under its own key and is overwritten only when given.
 * `sipDnsServers` lists the DNS servers of the active network.
 */
package com.obbelia.frittenfax.fax

import android.content.Context
import android.net.ConnectivityManager
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.appDataStore
import com.obbelia.frittenfax.phone.T38Mode
import java.net.InetAddress
import kotlinx.coroutines.flow.first

/**
 * The delegate yields one store per process for this name; every instance shares it through the
 * application context.
 */
private val Context.sipFaxStore by preferencesDataStore(name = "sipfax")

/**
 * Gespeicherte SIP-Fax-Einstellungen: Sendeweg, Konto ([SipFaxConfig]) und, getrennt davon, das
 * SIP-Passwort.
 */
class SipFaxSettings(context: Context) {
    private val store = context.applicationContext.sipFaxStore

    // Empfang an/aus ist ein Schalter für die ganze App: er steht bei den Faxeinstellungen.
    private val app = context.applicationContext.appDataStore

    // A snapshot: later edits are not seen by a value already read.
    private suspend fun prefs(): Preferences = store.data.first()

    // An unknown stored name, for example "XYZ", also falls back to CAPI.
    suspend fun transport(): FaxTransport =
        prefs()[TRANSPORT]?.let { name -> FaxTransport.entries.firstOrNull { it.name == name } } ?: FaxTransport.CAPI

    suspend fun setTransport(transport: FaxTransport) {
        store.edit { it[TRANSPORT] = transport.name }
    }

    // All fields except `receive` come from the "sipfax" store; `receive` is read from the app
    // store.
    suspend fun load(): SipFaxConfig {
        val p = prefs()
        return SipFaxConfig(
            server = p[SERVER].orEmpty(),
            user = p[USER].orEmpty(),
            authUser = p[AUTH_USER].orEmpty(),
            proxy = p[PROXY].orEmpty(),
            secure = p[SECURE] ?: false,
            t38 = p[T38]?.let { name -> T38Mode.entries.firstOrNull { it.name == name } } ?: T38Mode.ACCEPT,
            receive = app.data.first()[FaxSettings.RECEIVE] ?: false,
            ringSeconds = p[RING] ?: 8,
            receiveMobile = p[RECEIVE_MOBILE] ?: false,
        )
    }

    suspend fun password(): String = prefs()[PASSWORD].orEmpty()

    suspend fun setPassword(password: String) {
        store.edit { it[PASSWORD] = password }
    }

    /** Speichert das Konto; [password] null lässt das gespeicherte Passwort stehen. */
    suspend fun save(config: SipFaxConfig, password: String? = null) {
        // Only the sanitized values are written; `load` returns them as stored.
        val c = config.sanitized()
        store.edit {
            it[SERVER] = c.server
            it[USER] = c.user
            it[AUTH_USER] = c.authUser
            it[PROXY] = c.proxy
            it[SECURE] = c.secure
            it[T38] = c.t38.name
            it[RING] = c.ringSeconds
            it[RECEIVE_MOBILE] = c.receiveMobile
            if (password != null) it[PASSWORD] = password
        }
        // A separate edit, so if it fails the account keys are already saved.
        app.edit { it[FaxSettings.RECEIVE] = c.receive }
    }

    // Removes every key here, including the password and transport, but leaves the receive flag in
    // the app store.
    suspend fun clear() {
        store.edit { it.clear() }
    }

    private companion object {
        val TRANSPORT = stringPreferencesKey("transport")
        val SERVER = stringPreferencesKey("server")
        val USER = stringPreferencesKey("user")
        val AUTH_USER = stringPreferencesKey("auth_user")
        val PROXY = stringPreferencesKey("proxy")
        val SECURE = booleanPreferencesKey("secure")
        val T38 = stringPreferencesKey("t38")
        val RING = intPreferencesKey("ring_seconds")
        val RECEIVE_MOBILE = booleanPreferencesKey("receive_mobile")
        val PASSWORD = stringPreferencesKey("password")
    }
}

/**
 * Returns an empty list if there is no ConnectivityManager, no active network, or any exception.
 */
fun sipDnsServers(context: Context): List<InetAddress> = try {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    connectivity?.getLinkProperties(connectivity.activeNetwork)?.dnsServers.orEmpty()
} catch (_: Exception) {
    emptyList()
}
