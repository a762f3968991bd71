package com.obbelia.frittenfax.phone

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.ui.withBoxClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Übernimmt den SIP-Zugang eines IP-Telefons der angemeldeten FRITZ!Box (TR-064, X_VoIP). */
object SipAccountImport {

    /** Die Felder für den SIP-Fax-Abschnitt; [message] nennt das übernommene IP-Telefon. */
    class Imported(
        val server: String,
        val user: String,
        val authUser: String,
        val proxy: String,
        val secure: Boolean,
        val password: String,
        val message: String,
    )

    /** Das erste IP-Telefon der Box; null ohne Box-Anmeldung, ohne IP-Telefon oder bei einem Fehler. */
    suspend fun fromBox(context: Context): Imported? = withContext(Dispatchers.IO) {
        val creds = CredentialStore(context).load() ?: return@withContext null
        if (AccountMode.isSipOnly(creds)) return@withContext null
        runCatching {
            withBoxClient(context, creds) { client ->
                // Die Box zählt ihre IP-Telefone ab 0; ein unbekannter Index beendet die Suche.
                generateSequence(0) { it + 1 }.take(MAX_CLIENTS)
                    .map { client.sipClient(it) }
                    .takeWhile { it != null }
                    .firstOrNull { it!!.second.isNotBlank() }
            }
        }.getOrNull()?.let { (name, user, password) ->
            // Die Box ist der Registrar ihrer IP-Telefone, erreichbar unter der Adresse des Logins.
            Imported(creds.host, user, "", "", false, password, context.getString(R.string.sipfax_import_done, name.ifBlank { user }))
        }
    }

    private const val MAX_CLIENTS = 20
}
