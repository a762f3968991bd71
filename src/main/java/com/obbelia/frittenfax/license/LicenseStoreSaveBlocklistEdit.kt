package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * Compares the stored blocklist with [incoming], reports the verdict
 * through [result] and stores [incoming] only when it is new.
 */
    internal suspend fun saveBlocklistEdit(
        prefs: MutablePreferences,
        result: Ref.ObjectRef<Blocklist.SaveResult>,
        store: LicenseStore,
        incoming: BlocklistData?,
    ) {
        val current = Blocklist.parse(prefs[LicenseStore.BLOCKLIST], store.key.publicKeyHex)
        // The result is set on every call, so the caller gets the verdict even when nothing is
        // written.
        result.element = Blocklist.decide(current, incoming)
        // A null incoming is never stored, even when the verdict is NEW.
        if (result.element == Blocklist.SaveResult.NEW && incoming != null) {
            prefs[LicenseStore.BLOCKLIST] = incoming.text
        }
    }
