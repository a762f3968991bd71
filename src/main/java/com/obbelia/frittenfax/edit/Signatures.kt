package com.obbelia.frittenfax.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Gespeicherte Unterschriften: PNGs im App-eigenen Speicher, eine Datei je Unterschrift. */
object Signatures {
    private fun dir(context: Context) = File(context.filesDir, "signatures")

    /** Ids of the saved signatures, oldest first. */
    fun list(context: Context): List<String> =
        dir(context).listFiles { f -> f.extension == "png" }.orEmpty()
            .sortedBy { it.name }.map { it.nameWithoutExtension }

    fun load(context: Context, id: String): Bitmap? = BitmapFactory.decodeFile(File(dir(context), "$id.png").path)

    /** Saves [bitmap] and returns its id. */
    fun save(context: Context, bitmap: Bitmap): String {
        val id = System.currentTimeMillis().toString()
        val file = File(dir(context).apply { mkdirs() }, "$id.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return id
    }

    fun delete(context: Context, id: String) {
        File(dir(context), "$id.png").delete()
    }
}
