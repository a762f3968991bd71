package com.obbelia.frittenfax.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Das Logo auf dem Deckblatt, als PNG in den App-Dateien. */
object CoverLogo {

    /** Längste Seite des gespeicherten Logos in Pixeln. */
    private const val MAX_SIDE = 600

    /** Längste Seite beim Einlesen eines gewählten Bildes. */
    private const val MAX_DECODE = 2048

    fun file(context: Context): File = File(context.filesDir, "cover_logo.png")

    fun exists(context: Context): Boolean = file(context).isFile

    /** Liest ein gewähltes Bild, verkleinert auf höchstens [MAX_DECODE]; null, wenn es keins ist. */
    fun decode(context: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    /** Speichert das Logo, verkleinert auf höchstens [MAX_SIDE]; false bei einem Fehler. */
    fun save(context: Context, bitmap: Bitmap): Boolean = runCatching {
        val side = max(bitmap.width, bitmap.height)
        val scaled = if (side > MAX_SIDE) {
            val f = MAX_SIDE.toFloat() / side
            Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * f).roundToInt().coerceAtLeast(1), (bitmap.height * f).roundToInt().coerceAtLeast(1), true,
            )
        } else bitmap
        // Written next to the logo first, so a failed write keeps the old logo.
        val tmp = File(file(context).path + ".tmp")
        tmp.outputStream().use { check(scaled.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        tmp.renameTo(file(context))
    }.getOrDefault(false)

    /** Der Ausschnitt [rect] (Bildkoordinaten, auf das Bild begrenzt); null, wenn er leer ist. */
    fun crop(bitmap: Bitmap, rect: RectF): Bitmap? {
        val left = rect.left.roundToInt().coerceIn(0, bitmap.width)
        val top = rect.top.roundToInt().coerceIn(0, bitmap.height)
        val right = rect.right.roundToInt().coerceIn(left, bitmap.width)
        val bottom = rect.bottom.roundToInt().coerceIn(top, bitmap.height)
        if (right - left < 1 || bottom - top < 1) return null
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    fun delete(context: Context) {
        file(context).delete()
    }
}
