/*
 * Turns a PDF into fax pages: fromPdf renders each page into a white bitmap, thresholds it and
 * Modified-Huffman-codes every row into a BitWriter. writeTiff then lays the coded pages out as a
 * little-endian TIFF with one chained IFD per page. All coded pages stay in memory until the file
 * is written in one call. toSff reads such a file back and expects fromPdf's layout: one strip per
 * page, the tags writeTiff stores, and an EOL before every row, which splitAtEol uses to cut the
 * rows out again.
 */
package com.obbelia.frittenfax.fax

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.UserTextException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Die Faxseiten eines Versands: ein PDF wird Seite für Seite in Faxauflösung (1728 Punkte
 * Breite, 204 × 196 dpi) gerendert, auf 1 Bit gebracht und als mehrseitiges Fax-TIFF
 * (Compression 3, eindimensional Modified Huffman nach T.4, EOL vor jeder Zeile) geschrieben.
 * Für die CAPI wird daraus das SFF-Format ([toSff]).
 */
object FaxTiff {
    const val WIDTH = 1728
    private const val X_DPI = 204
    /**
     * Y_DPI fixes how many rows a page gets, and both values are also stored as rationals over 1.
     * toSff turns 150 dpi or more into a page-header byte of 1, so 196 gives 1.
     */
    private const val Y_DPI = 196

    /** Schreibt [tiff] aus [pdf] und liefert die Seitenzahl; wirft, wenn das nicht geht. */
    fun fromPdf(pdf: File, tiff: File): Int {
        // Any failure while opening, rendering or coding becomes a UserTextException. The TIFF is
        // written only after every page is coded, so a failed conversion leaves it untouched.
        val pages = try {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    List(renderer.pageCount) { index ->
                        renderer.openPage(index).use { page ->
                            val height = Math.round(page.height / 72f * Y_DPI).coerceAtLeast(1)
                            // Width is fixed and height follows the page at Y_DPI, and render
                            // without clip or transform stretches the page over the whole bitmap.
                            // An A4 page of 595 × 842 pt gives 1728 × 2292 pixels, about 15.8 MB
                            // as ARGB.
                            val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
                            try {
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                                encodePage(bitmap)
                            } finally {
                                // Recycled even when coding throws; only the coded Page leaves
                                // this block, so one full bitmap exists at a time.
                                bitmap.recycle()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            throw UserTextException(R.string.send_err_tiff, message = "PDF to TIFF failed: $e", cause = e)
        }
        if (pages.isEmpty()) throw UserTextException(R.string.send_err_no_pages, message = "PDF without pages")
        tiff.parentFile?.mkdirs()
        tiff.writeBytes(writeTiff(pages))
        return pages.size
    }

    /** Eine Seite: T.4-kodierte Zeilen (jede mit EOL davor, am Ende noch ein EOL). */
    private class Page(val rows: Int, val data: ByteArray)

    /** Schwellwert auf 1 Bit (dunkel = schwarz), Zeile für Zeile kodiert. */
    private fun encodePage(bitmap: Bitmap): Page {
        val bits = BitWriter()
        val pixels = IntArray(WIDTH)
        val row = BooleanArray(WIDTH)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(pixels, 0, WIDTH, 0, y, WIDTH, 1)
            for (x in 0 until WIDTH) {
                val p = pixels[x]
                // Integer-weighted brightness 0..255: pure red gives 76 and becomes black, while
                // pure green gives 149 and stays white. Pixels below half opacity count as white.
                val luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                row[x] = Color.alpha(p) >= 128 && luma < 128
            }
            bits.code(EOL)
            encodeRow(row, bits)
        }
        /**
         * The closing EOL is required because splitAtEol emits a row only when the next EOL
         * arrives, so 2292 rows carry 2293 EOLs and yield 2292 lines.
         */
        bits.code(EOL)
        return Page(bitmap.height, bits.toByteArray())
    }

    /** Modified Huffman: Lauflängen abwechselnd weiß und schwarz, mit weiß beginnend. */
    internal fun encodeRow(row: BooleanArray, bits: BitWriter) {
        // A row that begins black therefore first gets the code for a white run of 0. Runs of 64
        // or more take a makeup code for their multiple of 64 plus a terminating code for the
        // rest. A white run of 130 gives makeup 128 and terminating 2, and a blank row of 1728
        // gives makeup 1728 and terminating 0.
        var x = 0
        var black = false
        while (true) {
            var run = 0
            while (x < row.size && row[x] == black) { run++; x++ }
            val table = if (black) BLACK else WHITE
            if (run >= 64) bits.code(table.getValue(run / 64 * 64))
            bits.code(table.getValue(run % 64))
            if (x >= row.size) return
            black = !black
        }
    }

    /** Baut das TIFF: Kopf, je Seite die Bilddaten und ein IFD, die IFDs verkettet. */
    private fun writeTiff(pages: List<Page>): ByteArray {
        // The header's first-IFD offset is written as 0 and patched once the first IFD exists.
        // Each page's data goes before its IFD and is padded to an even offset, since TIFF wants
        // IFDs word-aligned.
        val out = LeBuffer()
        out.bytes("II".toByteArray()); out.u16(42); out.u32(0)
        // Wo der Verweis auf das nächste IFD steht: erst im Kopf, dann am Ende des IFDs davor.
        var linkAt = 4
        pages.forEachIndexed { index, page ->
            val dataAt = out.size
            out.bytes(page.data)
            if (out.size % 2 != 0) out.u8(0)
            // entries must match the number of entry calls below. rationalsAt assumes the two
            // rationals follow the 2-byte count, 16 × 12 bytes of entries and the 4-byte next
            // link, i.e. ifdAt + 198.
            val entries = 16
            val ifdAt = out.size
            val rationalsAt = ifdAt + 2 + entries * 12 + 4
            out.u16(entries)
            out.entry(254, LONG, 1, 2)
            out.entry(256, LONG, 1, WIDTH)
            out.entry(257, LONG, 1, page.rows)
            out.entry(258, SHORT, 1, 1)
            out.entry(259, SHORT, 1, 3)
            out.entry(262, SHORT, 1, 0)
            out.entry(266, SHORT, 1, 1)
            out.entry(273, LONG, 1, dataAt)
            out.entry(277, SHORT, 1, 1)
            out.entry(278, LONG, 1, page.rows)
            out.entry(279, LONG, 1, page.data.size)
            out.entry(282, RATIONAL, 1, rationalsAt)
            out.entry(283, RATIONAL, 1, rationalsAt + 8)
            out.entry(292, LONG, 1, 0)
            out.entry(296, SHORT, 1, 2)
            // Two shorts are packed into one little-endian value: page index low, page count high.
            // So the second of three pages stores 1 then 3.
            out.entry(297, SHORT, 2, index or (pages.size shl 16))
            // Points the previous link (the header's, for the first page) at this IFD. This IFD's
            // own link is written as 0 and patched only if another page follows.
            out.set32(linkAt, ifdAt)
            linkAt = out.size
            out.u32(0)
            out.u32(X_DPI); out.u32(1); out.u32(Y_DPI); out.u32(1)
        }
        return out.toByteArray()
    }

    /** Dokument im SFF-Format der CAPI ([bytes]) und wo jede Seite darin endet. */
    class Sff(val bytes: ByteArray, val pageEnds: IntArray)

    /**
     * Liest ein mit [fromPdf] geschriebenes TIFF und setzt es als SFF zusammen: Dateikopf,
     * je Seite Seitenkopf und Zeilen (MH ohne EOL, LSB zuerst, byteweise), Dokumentende.
     */
    fun toSff(tiff: File): Sff {
        val out = LeBuffer()
        val pageEnds = ArrayList<Int>()
        var lastPageAt = 0
        RandomAccessFile(tiff, "r").use { file ->
            val tags = HashMap<Int, Long>()
            fun u16(at: Long): Int { file.seek(at); return file.read() or (file.read() shl 8) }
            fun u32(at: Long): Long = u16(at).toLong() or (u16(at + 2).toLong() shl 16)
            // These are header placeholders: offset 8 later gets the page count, offset 12 the
            // start of the last page record, and offset 16 the start of the end record. The 20
            // written at offset 10 equals the header's own length.
            out.bytes("Sfff".toByteArray()); out.u8(1); out.u8(0); out.u16(0)
            out.u16(0); out.u16(20); out.u32(0); out.u32(0)
            var ifd = u32(4)
            while (ifd != 0L) {
                tags.clear()
                val count = u16(ifd)
                for (i in 0 until count) {
                    val at = ifd + 2 + i * 12
                    val type = u16(at + 2)
                    tags[u16(at)] = if (type == SHORT) u16(at + 8).toLong() else u32(at + 8)
                }
                // getValue throws for a file lacking the row count, data offset or byte count that
                // writeTiff stores. A missing resolution counts as 98, and a zero denominator is
                // read as 1.
                val rows = tags.getValue(257).toInt()
                val yRes = tags[283]?.let { u32(it) / u32(it + 4).coerceAtLeast(1) } ?: 98
                val data = ByteArray(tags.getValue(279).toInt())
                file.seek(tags.getValue(273)); file.readFully(data)
                lastPageAt = out.size
                out.u8(254); out.u8(16)
                out.u8(if (yRes >= 150) 1 else 0); out.u8(0); out.u8(0); out.u8(0)
                out.u16(WIDTH); out.u16(rows); out.u32(0); out.u32(0)
                for (line in splitAtEol(data)) {
                    // A row record is its length followed by its bytes. A row of 1..216 bytes
                    // takes a one-byte length; anything else takes a 0 byte and a 16-bit length,
                    // so 300 bytes become 0, 2C, 01 and then the data.
                    if (line.size in 1..216) out.u8(line.size) else { out.u8(0); out.u16(line.size) }
                    out.bytes(line)
                }
                // This is the offset where the next page record starts, so the last entry equals
                // end.
                pageEnds += out.size
                ifd = u32(ifd + 2 + count * 12)
            }
        }
        val end = out.size
        out.u8(254); out.u8(0)
        out.set16(8, pageEnds.size); out.set32(12, lastPageAt); out.set32(16, end)
        return Sff(out.toByteArray(), pageEnds.toIntArray())
    }

    /**
     * Zerlegt T.4-Daten (MSB zuerst) an den EOL-Codes (mindestens elf Nullen, dann eine Eins)
     * und packt jede Zeile LSB zuerst in ganze Bytes, wie SFF sie braucht.
     */
    private fun splitAtEol(data: ByteArray): List<ByteArray> {
        val lines = ArrayList<ByteArray>()
        var line: BitWriter? = null
        var zeros = 0
        for (i in 0 until data.size * 8) {
            val bit = (data[i / 8].toInt() shr (7 - i % 8)) and 1
            // When the one after eleven or more zeros arrives, those zeros are already in line, so
            // length − 11 (EOL.length − 1) cuts exactly the EOL's zeros and keeps any zeros that
            // close the row's last code. Nothing is emitted before the first EOL, and bits after
            // the last one, such as byte padding, are dropped.
            if (bit == 1 && zeros >= 11) {
                line?.let { lines += it.toLsbBytes(it.length - EOL.length + 1) }
                line = BitWriter()
                zeros = 0
                continue
            }
            zeros = if (bit == 0) zeros + 1 else 0
            line?.bit(bit)
        }
        return lines
    }

    /** Bits in Schreibreihenfolge. */
    internal class BitWriter {
        private val bits = ArrayList<Boolean>()
        val length get() = bits.size
        fun bit(b: Int) { bits += b == 1 }
        fun code(code: String) { for (c in code) bits += c == '1' }
        fun toByteArray(): ByteArray {
            val out = ByteArray((bits.size + 7) / 8)
            bits.forEachIndexed { i, b -> if (b) out[i / 8] = (out[i / 8].toInt() or (0x80 shr (i % 8))).toByte() }
            return out
        }
        fun toLsbBytes(count: Int): ByteArray {
            val out = ByteArray((count + 7) / 8)
            for (i in 0 until count) if (bits[i]) out[i / 8] = (out[i / 8].toInt() or (1 shl (i % 8))).toByte()
            return out
        }
    }

    /**
     * Subclassing ByteArrayOutputStream exposes buf and count, so set16 and set32 can patch bytes
     * already written. Values go low byte first, and write keeps only the low eight bits of each
     * value.
     */
    private class LeBuffer : ByteArrayOutputStream() {
        val size get() = count
        fun u8(v: Int) = write(v)
        fun u16(v: Int) { write(v); write(v shr 8) }
        fun u32(v: Int) { u16(v); u16(v ushr 16) }
        fun bytes(b: ByteArray) = write(b)
        fun set16(at: Int, v: Int) { buf[at] = v.toByte(); buf[at + 1] = (v shr 8).toByte() }
        fun set32(at: Int, v: Int) { set16(at, v); set16(at + 2, v ushr 16) }
        fun entry(tag: Int, type: Int, count: Int, value: Int) { u16(tag); u16(type); u32(count); u32(value) }
    }

    private const val SHORT = 3
    private const val LONG = 4
    private const val RATIONAL = 5

    internal const val EOL = "000000000001"

    /** Modified-Huffman-Codes nach T.4 für weiße Läufe: Abschluss 0..63, Aufbau 64..1728. */
    internal val WHITE: Map<Int, String> = codes(
        "00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111 01000 001000 000011 110100 110101 " +
            "101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 0101000 0101011 0010011 0100100 " +
            "0011000 00000010 00000011 00011010 00011011 00010010 00010011 00010100 00010101 00010110 " +
            "00010111 00101000 00101001 00101010 00101011 00101100 00101101 00000100 00000101 00001010 " +
            "00001011 01010010 01010011 01010100 01010101 00100100 00100101 01011000 01011001 01011010 " +
            "01011011 01001010 01001011 00110010 00110011 00110100",
        "11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 01100111 011001100 " +
            "011001101 011010010 011010011 011010100 011010101 011010110 011010111 011011000 011011001 " +
            "011011010 011011011 010011000 010011001 010011010 011000 010011011",
    )

    /** Dasselbe für schwarze Läufe. */
    internal val BLACK: Map<Int, String> = codes(
        "0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100 0000101 0000111 00000100 " +
            "00000111 000011000 0000010111 0000011000 0000001000 00001100111 00001101000 00001101100 " +
            "00000110111 00000101000 00000010111 00000011000 000011001010 000011001011 000011001100 " +
            "000011001101 000001101000 000001101001 000001101010 000001101011 000011010010 000011010011 " +
            "000011010100 000011010101 000011010110 000011010111 000001101100 000001101101 000011011010 " +
            "000011011011 000001010100 000001010101 000001010110 000001010111 000001100100 000001100101 " +
            "000001010010 000001010011 000000100100 000000110111 000000111000 000000100111 000000101000 " +
            "000001011000 000001011001 000000101011 000000101100 000001011010 000001100110 000001100111",
        "0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 000000110101 " +
            "0000001101100 0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 " +
            "0000001110010 0000001110011 0000001110100 0000001110101 0000001110110 0000001110111 " +
            "0000001010010 0000001010011 0000001010100 0000001010101 0000001011010 0000001011011 " +
            "0000001100100 0000001100101",
    )

    /**
     * Terminating code i means a run of i, so the first string must list 64 codes in order. Makeup
     * code i means (i + 1) × 64, so its 27 codes reach 1728.
     */
    private fun codes(terminating: String, makeup: String): Map<Int, String> =
        terminating.split(' ').withIndex().associate { (i, c) -> i to c } +
            makeup.split(' ').withIndex().associate { (i, c) -> (i + 1) * 64 to c }
}
