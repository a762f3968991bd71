package com.obbelia.frittenfax.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.obbelia.frittenfax.fritzbox.FaxFile
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * On-device OCR of received faxes so the inbox search can also look in
 * *page content*, not just sender names and file names. Text is recognised
 * with ML Kit's Latin model and cached per fax, keyed by [FaxThumbs.key].
 *
 * Recognition is best-effort: a recognizer that is not available simply leaves
 * content search off for the session, and a fax whose text reveals nothing
 * useful stores an empty file, which doubles as a marker that it has been
 * looked at.
 */
object FaxText {
    /** Only the first pages are recognised. */
    private const val MAX_PAGES = 3

    /** Width in pixels that pages are rendered at; the height follows the page's aspect ratio. */
    private const val RENDER_WIDTH = 1_700

    /** Set when recognition turns out to be unavailable on this device — there is
     *  no point asking again until the next launch. */
    @Volatile
    private var unavailable = false

    private fun dir(context: Context) = File(context.filesDir, "faxtext").apply { mkdirs() }

    private fun file(context: Context, fax: FaxFile) = File(dir(context), FaxThumbs.key(fax) + ".txt")

    /** Recognised text for whichever of [faxes] is already on disk, keyed by fax name. */
    fun load(context: Context, faxes: List<FaxFile>): Map<String, String> =
        faxes.mapNotNull { fax -> file(context, fax).takeIf { it.exists() }?.let { fax.name to runCatching { it.readText() }.getOrDefault("") } }.toMap()

    /**
     * Recognise the text of every fax that is already downloaded but not indexed
     * yet. Returns how many were indexed.
     *
     * Only faxes whose PDF is on disk with the expected size are looked at. A
     * recognizer that turns out to be unavailable switches recognition off for
     * the whole session, [shouldContinue] lets the caller stop the pass between
     * files, and [onIndexed] is called after each indexed fax.
     */
    fun indexCached(context: Context, faxes: List<FaxFile>, shouldContinue: () -> Boolean, onIndexed: () -> Unit): Int {
        var indexed = 0
        for (fax in faxes) {
            // Checked on every pass because recognize can set it mid-loop.
            if (unavailable || !shouldContinue()) break
            // Any existing file, even an empty one, marks the fax as already looked at.
            if (file(context, fax).exists()) continue
            // The size check skips downloads that are still partial.
            val pdf = FaxCache.fileFor(context, fax.name).takeIf { it.exists() && it.length() == fax.size } ?: continue
            val text = recognize(pdf) ?: continue // null means unavailable
            // Write errors are swallowed so one fax cannot end the pass.
            file(context, fax).runCatching { writeText(text) }
            indexed++
            onIndexed()
        }
        return indexed
    }

    /**
     * Renders the first pages of a downloaded PDF and runs OCR on them.
     *
     * Returns null when the device cannot do this at all and an empty string
     * for "looked, found nothing" — the first keeps the caller from asking
     * again, the second stops the file being tried on every pass. Blocking.
     */
    fun recognize(pdf: File): String? {
        val recognizer = runCatching {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }.getOrElse {
            unavailable = true
            return null
        }
        // The ExecutionException branch must stay ahead of the general one. A timeout from
        // Tasks.await is a TimeoutException, so it falls through to the general branch and stores
        // an empty result instead of disabling recognition.
        return try {
            val pages = ArrayList<String>()
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val pageCount = minOf(MAX_PAGES, renderer.pageCount)
                    for (i in 0 until pageCount) {
                        val bitmap = renderer.openPage(i).use { page ->
                            val height = (page.height * RENDER_WIDTH.toFloat() / page.width).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(RENDER_WIDTH, height, Bitmap.Config.ARGB_8888).apply {
                                // Rendering only draws the page content, so the bitmap is filled
                                // white first; otherwise unmarked areas stay transparent rather
                                // than the paper colour the recognizer expects.
                                eraseColor(android.graphics.Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            }
                        }
                        try {
                            val visible = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)), 30, TimeUnit.SECONDS)
                            pages.add(visible.text)
                        } finally {
                            // Frees the pixel memory even when recognition throws or times out, so
                            // only one page bitmap is held at a time.
                            bitmap.recycle()
                        }
                    }
                }
            }
            pages.joinToString("\n").trim()
        } catch (e: ExecutionException) {
            // Recognition failed inside ML Kit. Stop for the session.
            unavailable = true
            null
        } catch (e: Exception) {
            // A single broken document must not poison the whole pass.
            ""
        } finally {
            // Runs on every outcome, including the null and empty ones; a failing close must not
            // replace the result.
            runCatching { recognizer.close() }
        }
    }

    /**
     * A short excerpt around the first occurrence of [query] in [text]. Null
     * when the query does not occur or is shorter than three characters.
     */
    fun snippet(text: String, query: String, around: Int = 40): String? {
        val needle = query.trim()
        if (needle.length < 3) return null
        val at = text.indexOf(needle, ignoreCase = true).takeIf { it >= 0 } ?: return null
        val start = (at - around).coerceAtLeast(0)
        // With at = 100, a 5-character needle and around = 40, the excerpt spans 60 until 145.
        val end = (at + needle.length + around).coerceAtMost(text.length)
        val prefix = if (start > 0) "…" else ""
        val suffix = if (end < text.length) "…" else ""
        // Whitespace is collapsed only after cutting, so the offsets still match the original
        // text.
        return prefix + text.substring(start, end).replace(Regex("\\s+"), " ").trim() + suffix
    }

    /** Drops the cached text of the given faxes. */
    fun forget(context: Context, faxes: Collection<FaxFile>) {
        faxes.forEach { file(context, it).delete() }
    }

    /** Drops all cached text. */
    fun clear(context: Context) {
        dir(context).deleteRecursively()
    }
}
