package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.license.LicenseKey
import com.obbelia.frittenfax.license.LicenseStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Weg eines Lizenzschlüssels in die App: die Eingabe anfordern, einen gefundenen Schlüssel
 * (Eingabe, Datei, QR, PC) zur Bestätigung vorlegen und ihn nach der Bestätigung speichern.
 * Die Dialoge dazu zeigt [LicenseDialogsHost].
 */
object LicenseInput {
    private val mutableEntry = MutableStateFlow(false)
    private val mutablePending = MutableStateFlow<String?>(null)
    private val mutableFromPc = MutableStateFlow<String?>(null)

    /** Die Schlüsseleingabe soll offen sein. */
    val entryRequested: StateFlow<Boolean> = mutableEntry.asStateFlow()

    /** Der Schlüssel, der auf Bestätigung wartet. */
    val pending: StateFlow<String?> = mutablePending.asStateFlow()

    /** Name des PCs, von dem der wartende Schlüssel kommt; null bei eigener Eingabe. */
    val fromPc: StateFlow<String?> = mutableFromPc.asStateFlow()

    fun requestEntry() {
        mutableEntry.value = true
    }

    fun closeEntry() {
        mutableEntry.value = false
    }

    /** Gescannter oder geteilter Text: der Schlüssel darin (oder der Text) wird vorgelegt. */
    fun handle(text: String) = offer(LicenseKey.extract(text) ?: text)

    fun offer(key: String, pcName: String? = null) {
        mutableFromPc.value = pcName
        mutablePending.value = key
    }

    /** Prüft den Schlüssel wie die gespeicherte Lizenz, ohne ihn zu speichern. */
    suspend fun verify(context: Context, key: String): LicenseInfo = previewLicense(context, key)

    suspend fun applyAsync(context: Context, key: String) = withContext(Dispatchers.IO) {
        LicenseStore(context).save(key)
    }

    fun clear() {
        mutablePending.value = null
        mutableFromPc.value = null
    }
}
