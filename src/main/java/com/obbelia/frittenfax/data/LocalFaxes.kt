package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Auf dem Gerät empfangene Faxe und der Zustand der Faxablage, in filesDir/received;
 * `idents.json` dort ordnet Fax-Namen die Kennung der Gegenstelle zu.
 */
object LocalFaxes {

    fun dir(context: Context): File = File(context.filesDir, "received").apply { mkdirs() }

    /** Fax-Name → Kennung der Gegenstelle; leer, wenn nichts gespeichert ist. */
    fun idents(context: Context): Map<String, String> {
        val o = runCatching { JSONObject(File(dir(context), "idents.json").readText()) }.getOrNull()
            ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotBlank() }
    }

    fun clear(context: Context) {
        File(context.filesDir, "received").deleteRecursively()
    }
}
