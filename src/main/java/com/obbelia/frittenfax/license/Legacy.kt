package com.obbelia.frittenfax.license

import android.content.Context
import com.obbelia.frittenfax.data.appDataStore
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Misst einmalig, ob die Nutzerin 1.4.x genutzt hat.
 *
 * Erkannt wird jede Spur von Daten:
 *  - `cred_host` / Schlüssel `set_*` im DataStore
 *  - nichtleere `received/`
 *  - JSON-Dateien, die über der leeren Hülle (`[]`) liegen
 */
object Legacy {

    private val FILES = listOf(
        "outbox.json", "sent_log.json", "recipients.json",
        "sender_profiles.json", "cover_profiles.json", "followups.json",
        "templates/index.json",
    )
    private val DIRS = listOf("received")

    fun hadData(keyNames: Set<String>, filesDir: File): Boolean {
        if ("cred_host" in keyNames) return true
        if (keyNames.any { it.startsWith("set_") }) return true

        for (d in DIRS) {
            // listFiles() returns null for a missing directory, which counts as no data.
            if (File(filesDir, d).listFiles()?.isNotEmpty() == true) return true
        }
        for (f in FILES) {
            // An empty "[]" is 2 bytes; a trailing newline already makes 3 and counts as data.
            val file = File(filesDir, f)
            // alles, was mehr als eine leere Hülle ist
            if (file.isFile && file.length() > 2) return true
        }
        return false
    }

    suspend fun migrate(
        context: Context,
        store: LicenseStore,
        isDemo: suspend () -> Boolean,
    ) {
        // Skips reading the DataStore once migration is done.
        if (store.migrated150()) return
        migrate(
            store,
            context.applicationContext.appDataStore.data.first().asMap().keys.map { it.name }.toSet(),
            context.filesDir,
            isDemo,
        )
    }

    internal suspend fun migrate(
        store: LicenseStore,
        keyNames: Set<String>,
        filesDir: File,
        isDemo: suspend () -> Boolean,
    ) {
        if (store.migrated150()) return
        // Im Demomodus wird kein Bestand aus 1.4.x gesetzt.
        if (!isDemo() && hadData(keyNames, filesDir)) store.setLegacy14(true)
        // Marked done even in demo mode or without data, so detection never runs again and a later
        // non-demo start won't set the flag.
        store.setMigrated150()
    }
}
