package com.obbelia.frittenfax.phone

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.phoneStore by preferencesDataStore(name = "phone")

/**
 * Die Telefonie-Einstellungen: das SIP-Konto, mit dem die App telefoniert. Ohne Server meldet sie
 * sich an der FRITZ!Box an (als deren IP-Telefon), sonst beim SIP-Anbieter.
 */
data class PhoneSettingsData(
    val sipServer: String = "",
    val sipUser: String = "",
    val sipPassword: String = "",
    val sipAuthUser: String = "",
    val sipProxy: String = "",
    val sipSecure: Boolean = false,
    /** Anzeigename in From. */
    val sipName: String = "",
    /** Vorwahl-Code zum Unterdrücken der eigenen Nummer; leer = keine Unterdrückung. */
    val hideCode: String = DEFAULT_HIDE_CODE_SIP,
) {
    /** Ein vollständiges Konto beim SIP-Anbieter (für das SIP-Fax übernehmbar). */
    val sipComplete: Boolean
        get() = sipServer.isNotBlank() && sipUser.isNotBlank() && sipPassword.isNotEmpty()

    /** Genug, um zu telefonieren: Benutzer und Kennwort; der Server darf fehlen (dann die Box). */
    val ready: Boolean
        get() = sipUser.isNotBlank() && sipPassword.isNotEmpty()
}

class PhoneSettings(context: Context) {
    private val store = context.applicationContext.phoneStore

    suspend fun load(): PhoneSettingsData {
        val p = store.data.first()
        return PhoneSettingsData(
            sipServer = p[SERVER].orEmpty(),
            sipUser = p[USER].orEmpty(),
            sipPassword = p[PASSWORD].orEmpty(),
            sipAuthUser = p[AUTH_USER].orEmpty(),
            sipProxy = p[PROXY].orEmpty(),
            sipSecure = p[SECURE] ?: false,
            sipName = p[NAME].orEmpty(),
            hideCode = p[HIDE_CODE] ?: DEFAULT_HIDE_CODE_SIP,
        )
    }

    suspend fun save(data: PhoneSettingsData) {
        store.edit {
            it[SERVER] = data.sipServer.trim()
            it[USER] = data.sipUser.trim()
            it[PASSWORD] = data.sipPassword
            it[AUTH_USER] = data.sipAuthUser.trim()
            it[PROXY] = data.sipProxy.trim()
            it[SECURE] = data.sipSecure
            it[NAME] = data.sipName.trim()
            it[HIDE_CODE] = data.hideCode.trim()
        }
    }

    suspend fun clear() {
        store.edit { it.clear() }
    }

    private companion object {
        val SERVER = stringPreferencesKey("sip_server")
        val USER = stringPreferencesKey("sip_user")
        val PASSWORD = stringPreferencesKey("sip_password")
        val AUTH_USER = stringPreferencesKey("sip_auth_user")
        val PROXY = stringPreferencesKey("sip_proxy")
        val SECURE = booleanPreferencesKey("sip_secure")
        val NAME = stringPreferencesKey("sip_name")
        val HIDE_CODE = stringPreferencesKey("hide_code")
    }
}
