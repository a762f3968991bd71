package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Die gemerkten TLS-Pins der Boxen, je Adresse, als JSON-Objekt in den App-Dateien.
 */
class BoxPinStore(context: Context) {

    private val file = File(context.applicationContext.filesDir, "box_pins.json")

    /** Der Pin für [host]; null, wenn keiner gemerkt ist. */
    fun load(host: String): String? = synchronized(LOCK) { read().optString(host).ifEmpty { null } }

    fun save(host: String, pin: String) {
        synchronized(LOCK) { file.writeText(read().put(host, pin).toString()) }
    }

    fun clear() {
        synchronized(LOCK) { file.delete() }
    }

    // A missing or malformed file counts as no pins.
    private fun read(): JSONObject = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())

    private companion object {
        val LOCK = Any()
    }
}
