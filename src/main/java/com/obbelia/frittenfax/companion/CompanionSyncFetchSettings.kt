package com.obbelia.frittenfax.companion

import com.obbelia.frittenfax.data.SenderProfile
import org.json.JSONArray

/** Zieht Stammdaten und Profile vom Computer. Zugangsdaten nur mit
 *  withCredentials. */
fun fetchCompanionSettings(
    target: CompanionTarget, withCredentials: Boolean
): CompanionSync.PcSettings {
    // The credentials query is sent only when withCredentials is true.
    val settings = Companion.client.request(
        target, "GET", if (withCredentials) "settings?zugang=1" else "settings"
    ).json()
    // Schlägt der Profile-Abruf fehl, geht es ohne Profile weiter, kein Abbruch.
    val arr = runCatching {
        Companion.client.request(target, "GET", "profiles")
            .json().optJSONArray("profiles")
    }.getOrNull() ?: JSONArray()
    // Profiles without a name are dropped, and the empty id is set later when applying.
    val profiles = (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { p ->
            SenderProfile("", p.optString("name"), p.optString("calling"),
                p.optString("header"), p.optString("ident"))
        }
        .filter { it.name.isNotBlank() }
    return CompanionSync.PcSettings(settings, profiles)
}
