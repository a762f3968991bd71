package com.obbelia.frittenfax.data

import android.content.Context
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.ui.downloadPdf
import com.obbelia.frittenfax.ui.hideBoxCopy
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Die Sendekopien der Box aus dem letzten Listing, als JSON in den App-Dateien, dazu
 * die in der App ausgeblendeten. Geladene Kopien liegen in [pdfDir].
 */
object BoxSentCopies {

    private val LOCK = Any()

    private val _changes = MutableStateFlow(0L)

    /** Wird bei jeder Änderung hochgezählt. */
    val changes: StateFlow<Long> = _changes

    private fun file(context: Context) = File(context.filesDir, "box_sent.json")

    fun pdfDir(context: Context): File = File(context.cacheDir, "sent").apply { mkdirs() }

    /** Die gemerkten Kopien ohne die ausgeblendeten. */
    fun list(context: Context): List<FaxFile> = synchronized(LOCK) {
        val (copies, hidden) = read(context)
        copies.filter { it.name !in hidden }
    }

    /** Merkt sich die Sendekopien des aktuellen Listings an Stelle der bisherigen. */
    @Throws(JSONException::class)
    fun remember(context: Context, copies: List<FaxFile>) {
        synchronized(LOCK) {
            val (old, hidden) = read(context)
            if (old == copies) return
            write(context, copies, hidden)
        }
        _changes.update { it + 1 }
    }

    /** Blendet die Kopie [name] aus; die Box behält sie. */
    fun hide(context: Context, name: String) {
        synchronized(LOCK) {
            val (copies, hidden) = read(context)
            write(context, copies, hidden + name)
        }
        File(pdfDir(context), File(name).name).delete()
        _changes.update { it + 1 }
    }

    suspend fun remove(context: Context, entry: SentEntry.Box) = hideBoxCopy(context, entry)

    /** Lädt die Kopie von der Box nach [target]; true bei Erfolg. */
    suspend fun fetch(context: Context, target: File, creds: FritzCredentials, entry: SentEntry.Box): Boolean =
        downloadPdf(target, creds, context, entry)

    fun clear(context: Context) {
        synchronized(LOCK) {
            file(context).delete()
            pdfDir(context).deleteRecursively()
        }
        _changes.update { it + 1 }
    }

    private fun read(context: Context): Pair<List<FaxFile>, Set<String>> {
        // A missing or malformed file counts as empty.
        val o = runCatching { JSONObject(file(context).readText()) }.getOrNull()
            ?: return emptyList<FaxFile>() to emptySet()
        val copies = o.optJSONArray("copies") ?: JSONArray()
        val hidden = o.optJSONArray("hidden") ?: JSONArray()
        return (0 until copies.length()).mapNotNull { i ->
            copies.optJSONObject(i)?.let { FaxFile(it.optString("name"), it.optLong("size"), it.optLong("modified")) }
        } to (0 until hidden.length()).map { hidden.optString(it) }.toSet()
    }

    private fun write(context: Context, copies: List<FaxFile>, hidden: Set<String>) {
        val array = JSONArray()
        copies.forEach { array.put(JSONObject().put("name", it.name).put("size", it.size).put("modified", it.modified)) }
        // Hidden names the box no longer lists are dropped.
        val names = copies.map { it.name }.toSet()
        file(context).writeText(
            JSONObject().put("copies", array).put("hidden", JSONArray(hidden.filter { it in names })).toString(),
        )
    }
}
