package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Schreibt [json] als Weiterleitungs-Protokoll. */
internal fun MutablePreferences.markForwardLog(json: org.json.JSONObject) {
    set(MailPrefs.FORWARD_LOG, json.toString())
}
