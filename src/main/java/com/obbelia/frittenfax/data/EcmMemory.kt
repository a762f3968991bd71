package com.obbelia.frittenfax.data

import android.content.Context
import com.obbelia.frittenfax.fax.FaxNumbers
import java.io.File
import org.json.JSONArray

/**
 * Nummern, zu denen ein Fax nur ohne Fehlerkorrektur (ECM) durchging; als JSON-Liste
 * in den App-Dateien.
 */
class EcmMemory private constructor(private val file: File) {

    fun contains(key: String?): Boolean = key != null && synchronized(LOCK) { key in read() }

    fun add(key: String) {
        synchronized(LOCK) {
            val keys = read()
            if (keys.add(key)) file.writeText(JSONArray(keys.toList()).toString())
        }
    }

    fun clear() {
        synchronized(LOCK) { file.delete() }
    }

    // A missing or malformed file counts as empty.
    private fun read(): MutableSet<String> {
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return linkedSetOf()
        return (0 until array.length()).mapTo(linkedSetOf()) { array.optString(it) }
    }

    companion object {
        private val LOCK = Any()

        fun of(context: Context) = EcmMemory(File(context.applicationContext.filesDir, "ecm_off.json"))

        /** Schlüssel einer Nummer: ihre kanonische Form; null, wenn sie keine hat. */
        fun key(number: String, countryCode: String): String? = FaxNumbers.normalize(number, countryCode)
    }
}
