package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File

/** Lokale Kopien der Fax-PDFs der Box, im Cache-Verzeichnis. */
object FaxCache {

    fun dir(context: Context): File = File(context.cacheDir, "faxes")

    /** Wo die Kopie des Faxes [name] liegt (ob es sie gibt oder nicht). */
    fun fileFor(context: Context, name: String): File =
        File(dir(context).apply { mkdirs() }, File(name).name)

    fun clear(context: Context) {
        dir(context).deleteRecursively()
    }
}
