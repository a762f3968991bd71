package com.obbelia.frittenfax.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FaxboxSmb
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Vorschaubilder (Seite 1) von Faxen als kleine PNGs. Gespeichert wird im
 * App-Cachedir unter `Schlüssel_Seiten.png`, im RAM zusätzlich in einem
 * LRU-Cache.
 */
object FaxThumbs {

    /** Höchstzahl der Faxe, die [prepare] automatisch nachzieht. */
    const val MAX_AUTO = 40

    /** Breite der gerenderten PNGs. */
    const val WIDTH_PX = 240

    /** RAM-Grenze des Bitmap-Caches. */
    private const val MEMORY_BYTES = 6 * 1024 * 1024

    private val _changes = MutableStateFlow(0L)

    /** Wird hochgezählt, sobald ein neues Vorschaubild vorliegt — beobachten & neu laden. */
    val changes: StateFlow<Long> = _changes

    private val memory = object : LruCache<String, FaxThumb>(MEMORY_BYTES) {
        // Sizes are counted in bytes, so a 240×339 ARGB_8888 thumb takes 325,440 of the 6 MiB
        // limit.
        override fun sizeOf(key: String, value: FaxThumb) = value.bitmap.byteCount
    }

    private fun dir(context: Context) = File(context.cacheDir, "thumbs")

    /** Stabiler Schlüssel – auch über App-Neustarts. */
    fun key(fax: FaxFile): String =
        "${fax.name}|${fax.size}|${fax.modified}".hashCode().toUInt().toString(16)

    /** Blockiert: RAM-Treffer, sonst PNG vom Speicher. Null = noch nicht gecacht. */
    fun load(context: Context, fax: FaxFile): FaxThumb? {
        val key = key(fax)
        memory.get(key)?.let { return it }
        val png = dir(context).listFiles { f ->
            f.name.startsWith("${key}_") && f.extension == "png"
        }?.firstOrNull() ?: return null
        // The page count is stored in the file name after the last underscore; a name without a
        // readable number counts as one page.
        val pages = png.nameWithoutExtension.substringAfterLast('_').toIntOrNull() ?: 1
        val bitmap = BitmapFactory.decodeFile(png.path) ?: return null
        return FaxThumb(bitmap, pages).also { memory.put(key, it) }
    }

    /**
     * Lädt die noch nicht gecachten unter den ersten [MAX_AUTO] Faxen und
     * rendert jeweils Seite 1. Faxe, deren Original schon im [FaxCache] liegt,
     * brauchen keine neue Herunterladung. Blockiert – aufs IO aufrufen.
     */
    fun prepare(
        context: Context,
        creds: FritzCredentials,
        faxes: List<FaxFile>,
        shouldContinue: () -> Boolean = { true },
    ) {
        val missing = faxes.take(MAX_AUTO).filter { load(context, it) == null }
        if (missing.isEmpty()) return
        // Schon im FaxCache liegende Faxe direkt rendern – nur für
        // die übrigen öffnet der Downloader eine Sitzung.
        val toFetch = missing.filter { fax ->
            val local = FaxCache.fileFor(context, fax.name)
            // Matching the expected size rules out a partial download; such a file is fetched
            // again.
            if (local.exists() && local.length() == fax.size) {
                render(context, fax, local); false
            } else true
        }
        if (toFetch.isEmpty()) return
        // Fehlende Faxe in den FaxCache laden und jeweils danach rendern.
        FaxboxSmb(creds, dir = LocalFaxes.dir(context)).downloadAll(
            pairs = toFetch.map { it to FaxCache.fileFor(context, it.name) },
            shouldContinue = shouldContinue,
        ) { fax, file -> render(context, fax, file) }
    }

    /** Rendert Seite 1 einer lokalen PDF und legt das PNG im Cache ab. */
    private fun render(context: Context, fax: FaxFile, pdf: File) {
        // A PDF that fails to render is skipped without caching anything, so a later prepare tries
        // it again.
        val (bitmap, pages) = runCatching { renderFirstPage(pdf) }.getOrNull() ?: return
        val key = key(fax)
        val png = File(dir(context), "${key}_$pages.png")
        // Needed again after clear has deleted the folder.
        png.parentFile?.mkdirs()
        // A failed PNG write is ignored; the RAM entry below still serves the thumb while the
        // process lives.
        runCatching { FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        memory.put(key, FaxThumb(bitmap, pages))
        // Each new thumb yields a new value, so the StateFlow emits to collectors.
        _changes.value++
    }

    private fun renderFirstPage(pdf: File): Pair<Bitmap, Int> =
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { rnd ->
                rnd.openPage(0).use { page ->
                    val h = (page.height * WIDTH_PX.toFloat() / page.width).toInt().coerceAtLeast(1)
                    // Example: a 595×842 page gives 842 × 240 / 595 = 339.6, so the bitmap is
                    // 240×339.
                    val bitmap = Bitmap.createBitmap(WIDTH_PX, h, Bitmap.Config.ARGB_8888)
                    // Without this, areas the PDF leaves unpainted stay transparent, and the PNG
                    // keeps that alpha.
                    bitmap.eraseColor(android.graphics.Color.WHITE) // weißer Hintergrund
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap to rnd.pageCount
                }
            }
        }

    /** Entfernt Cache-Einträge (PNG + RAM) der angegebenen Faxe. */
    fun forget(context: Context, faxes: Collection<FaxFile>) {
        val keys = faxes.map(::key).toSet()
        if (keys.isEmpty()) return
        keys.forEach { memory.remove(it) }
        // Keys are hex digits without underscores, so the part before the first underscore is the
        // whole key.
        dir(context).listFiles { f -> f.name.substringBefore('_') in keys }
            ?.forEach { it.delete() }
    }

    /** Leert den Cache vollständig. */
    fun clear(context: Context) {
        memory.evictAll()
        dir(context).deleteRecursively()
    }
}
