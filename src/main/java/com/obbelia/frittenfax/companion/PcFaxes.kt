package com.obbelia.frittenfax.companion

import android.content.Context
import com.obbelia.frittenfax.data.FaxCache
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Die Faxe, die der gekoppelte PC empfangen hat, in der Inbox des Handys. Ihre Namen beginnen
 * mit [PREFIX] und folgen sonst den Faxnamen der Box (`…_Telefax.<Nummer>.pdf`); die PDFs liegen
 * im [FaxCache]. Die Zeilen (Fax, Id beim PC, am PC gesehen) bleiben in `pc_faxes.json`, damit
 * die Inbox sie auch zeigt, wenn der PC gerade nicht erreichbar ist. Blockiert: aufs IO aufrufen.
 */
object PcFaxes {
    private const val PREFIX = "PC_"

    private class Row(val fax: FaxFile, val id: String, val seen: Boolean)

    @Volatile
    private var rows: List<Row> = emptyList()

    private fun file(context: Context) = File(context.filesDir, "pc_faxes.json")

    /** Beim Start der App: die gespeicherten Zeilen. */
    fun init(context: Context) {
        rows = load(context.applicationContext)
    }

    fun isPcName(name: String): Boolean = name.startsWith(PREFIX)

    /**
     * Holt die Liste des PCs und lädt neue PDFs in den [FaxCache]. Ohne Kopplung oder ohne die
     * Begleiter-Funktion gibt es keine PC-Faxe; ist der PC nicht erreichbar, bleiben die
     * gespeicherten.
     */
    fun refresh(context: Context): List<FaxFile> {
        val app = context.applicationContext
        if (!Editions.allows(Feature.BEGLEITER)) return emptyList()
        val target = runBlocking { Companion.currentTarget(app) } ?: return emptyList()
        val list = try {
            Companion.client.request(target, "GET", "received").json().optJSONArray("faxes") ?: JSONArray()
        } catch (e: CompanionException) {
            if (e.kind == CompanionException.Kind.UNREACHABLE) return rows.map { it.fax }
            throw e
        }
        val fresh = (0 until list.length()).map { list.getJSONObject(it) }.map { o ->
            val id = o.getString("id")
            val name = "$PREFIX${id}_Telefax.${o.optString("from")}.pdf"
            val local = FaxCache.fileFor(app, name)
            // Ein PDF wird nur einmal geholt; danach zählt die Größe der lokalen Kopie.
            if (!local.exists() || local.length() == 0L) {
                local.writeBytes(Companion.client.request(target, "GET", "received/$id").body)
            }
            Row(FaxFile(name, local.length(), o.optLong("received")), id, o.optBoolean("seen"))
        }
        rows = fresh
        save(app, fresh)
        return fresh.map { it.fax }
    }

    /** Die PC-Faxe, die am PC schon angesehen wurden. */
    fun seenAtPc(context: Context): Set<String> = rows.filter { it.seen }.map { it.fax.name }.toSet()

    /** Meldet dem PC, dass das Fax [name] gesehen ist; ist der PC nicht erreichbar, beim nächsten Mal. */
    fun markSeen(context: Context, name: String) {
        val row = rows.firstOrNull { it.fax.name == name } ?: return
        if (row.seen) return
        val app = context.applicationContext
        runCatching {
            val target = runBlocking { Companion.currentTarget(app) } ?: return
            Companion.client.request(target, "POST", "received/${row.id}/seen")
            rows = rows.map { if (it === row) Row(it.fax, it.id, true) else it }
            save(app, rows)
        }
    }

    /** Beim Abmelden oder Trennen: keine PC-Faxe mehr. */
    fun clear(context: Context) {
        rows = emptyList()
        file(context.applicationContext).delete()
    }

    private fun load(context: Context): List<Row> {
        // Eine fehlende oder kaputte Datei zählt als keine PC-Faxe.
        val array = runCatching { JSONArray(file(context).readText()) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let {
                Row(FaxFile(it.optString("name"), it.optLong("size"), it.optLong("modified")), it.optString("id"), it.optBoolean("seen"))
            }
        }
    }

    private fun save(context: Context, list: List<Row>) {
        val array = JSONArray()
        list.forEach {
            array.put(
                JSONObject().put("name", it.fax.name).put("size", it.fax.size).put("modified", it.fax.modified)
                    .put("id", it.id).put("seen", it.seen),
            )
        }
        file(context).writeText(array.toString())
    }
}
