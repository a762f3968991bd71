package com.obbelia.frittenfax.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.ui.formatFaxDate
import com.obbelia.frittenfax.work.openApp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Widget auf dem Startbildschirm: die noch nicht gesehenen Faxe, ihre Zahl und die neuesten
 * Absender; ein Tipp öffnet die App. Die Liste liegt als JSON in den App-Dateien, damit das
 * Widget sie auch ohne laufende App zeichnen kann.
 */
class FaxWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = show(context, manager, ids)

    companion object {
        /** So viele Absender zeigt das Widget. */
        private const val SHOWN = 5
        private const val REQUEST = 4100
        private val LOCK = Any()

        private fun file(context: Context) = File(context.filesDir, "widget_faxes.json")

        /** Übernimmt die aktuelle Fax-Liste (neueste zuerst); das Widget zeigt die nicht gesehenen. */
        fun update(context: Context, faxes: List<FaxFile>, seen: Set<String>) {
            synchronized(LOCK) { save(context, faxes.filter { it.name !in seen }) }
            refresh(context)
        }

        fun markSeen(context: Context, name: String) {
            synchronized(LOCK) { save(context, load(context).filter { it.name != name }) }
            refresh(context)
        }

        /** Zeichnet alle Widgets aus der gespeicherten Liste neu. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            show(context, manager, manager.getAppWidgetIds(ComponentName(context, FaxWidget::class.java)))
        }

        /** Beim Abmelden: keine Faxe mehr im Widget. */
        fun clear(context: Context) {
            synchronized(LOCK) { file(context).delete() }
            refresh(context)
        }

        private fun show(context: Context, manager: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) return
            val unseen = synchronized(LOCK) { load(context) }
            val views = RemoteViews(context.packageName, R.layout.widget_faxes)
            views.setTextViewText(
                R.id.widget_title,
                if (unseen.isEmpty()) context.getString(R.string.widget_none)
                else context.resources.getQuantityString(R.plurals.widget_new, unseen.size, unseen.size),
            )
            views.setTextViewText(
                R.id.widget_list,
                unseen.take(SHOWN).joinToString("\n") { fax ->
                    val sender = FaxFileName.senderNumber(fax.name)?.let { FaxNumbers.display(it) }
                        ?: context.getString(R.string.inbox_unknown_sender)
                    sender + " · " + formatFaxDate(context, fax.modified)
                },
            )
            views.setOnClickPendingIntent(R.id.widget_root, openApp(context, REQUEST))
            manager.updateAppWidget(ids, views)
        }

        private fun load(context: Context): List<FaxFile> {
            // Eine fehlende oder kaputte Datei zählt als keine Faxe.
            val array = runCatching { JSONArray(file(context).readText()) }.getOrNull() ?: return emptyList()
            return (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { FaxFile(it.optString("name"), it.optLong("size"), it.optLong("modified")) }
            }
        }

        private fun save(context: Context, faxes: List<FaxFile>) {
            val array = JSONArray()
            faxes.forEach { array.put(JSONObject().put("name", it.name).put("size", it.size).put("modified", it.modified)) }
            file(context).writeText(array.toString())
        }
    }
}
