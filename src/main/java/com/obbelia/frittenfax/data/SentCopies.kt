package com.obbelia.frittenfax.data

import android.content.Context

import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fritzbox.FaxFile

import java.io.File

import org.json.JSONException

/** Räumt gesendete Kopien aus den App-eigenen Ablagen. */
object SentCopies {

    /** Merkt sich die Kopien als entfernt und löscht zwischengespeicherte
     * Sendekopien, Vorschaubilder, Texte und Nachfass-Marken dazu. */
    @Throws(JSONException::class)
    fun forget(context: Context, sentCopies: List<FaxFile>) {
        // This runs first, so a JSONException leaves every cache untouched.
        BoxSentCopies.remember(context, sentCopies)
        // Files are matched by name only, so all cached sent copies go, not just the listed ones.
        // A missing directory gives null and deletes nothing.
        FaxCache.dir(context).listFiles { file: File -> FaxFileName.isSentCopy(file.name) }
            ?.forEach { it.delete() }
        FaxThumbs.forget(context, sentCopies)
        FaxText.forget(context, sentCopies)
        // filter builds a separate list, so done() can change the store while this loop runs.
        FollowUps.load(context).keys.filter { FaxFileName.isSentCopy(it) }.forEach {
            FollowUps.done(context, it)
        }
    }
}
