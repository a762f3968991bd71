package com.obbelia.frittenfax.license

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.obbelia.frittenfax.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.first

/** Einmalige Hinweise zur Lizenz (Testende naht, abgelaufen, gesperrt) und Datumsanzeige. */
object LicenseNotices {

    /** Zeigt zum Zustand gehörende Hinweise, jeden nur einmal (gemerkt in [LicenseStore.NOTICES]). */
    suspend fun onState(context: Context, state: EditionState, store: LicenseStore) {
        val info = state.license
        if (state.demo || info.id.isEmpty()) return
        val (tag, text) = when {
            info.reason == LicenseReason.BLOCKED ->
                "gesperrt:${info.id}" to context.getString(R.string.license_reason_blocked)
            info.reason == LicenseReason.EXPIRED ->
                "abgelaufen:${info.id}:${info.validUntil}" to context.getString(R.string.license_reason_expired)
            state.trialEndsInDays?.let { it in 0..7 } == true ->
                "testende:${info.id}:${info.validUntil}" to
                    context.getString(R.string.license_trial_ends, formatDate(info.validUntil))
            else -> return
        }
        if (tag in (store.prefs.first()[LicenseStore.NOTICES] ?: emptySet())) return
        store.markNotice(tag)
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    /** ISO-Datum in der Schreibweise der Sprache; unlesbar bleibt es, wie es ist. */
    fun formatDate(iso: String): String =
        runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) }
            .getOrDefault(iso)
}
