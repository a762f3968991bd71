package com.obbelia.frittenfax.mail

import java.io.Closeable
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Minimal streaming PDF writer for one-JPEG-per-page image PDFs.
 *
 * Images are embedded as DCTDecode streams that ARE the JPEG file, so a
 * page costs roughly its JPEG size on disk. Only the object offsets for
 * the xref table and the page references stay in memory; everything else
 * is written directly.
 *
 * When a password is given, AES-256 encryption is applied (Adobe
 * Extension Level 8). Streams are encrypted as they are written.
 *
 * Object layout uses no indirect Length references, so no forward
 * patching is needed and all output is strictly sequential.
 */
class ImagePdfWriter(
    private val out: OutputStream,
    password: String? = null,
    private val random: SecureRandom = SecureRandom(),
) : Closeable {

    /**
     * Counts every byte written. Xref offsets are only correct if all output goes through raw.
     */
    private var position = 0L
    private val offsets = HashMap<Int, Long>()
    private val pageRefs = mutableListOf<Int>()
    private var nextObject = FIRST_FREE
    private var finished = false

    private val fileKey: ByteArray? = password?.let { ByteArray(32).also(random::nextBytes) }
    private val encryptDict: String? =
        password?.let { RevisionSix.dictionary(it, fileKey!!, random) }
    private val fileId = ByteArray(16).also(random::nextBytes)

    init {
        // The second line is a comment of bytes above 127, which marks the file as binary to tools
        // that guess from the first bytes.
        raw("%PDF-1.7\n%âãÏÓ\n".toByteArray(Charsets.ISO_8859_1))
        writeObject(
            CATALOG,
            "<< /Type /Catalog /Pages $PAGES 0 R" +
                (if (fileKey != null)
                    " /Extensions << /ADBE << /BaseVersion /1.7 /ExtensionLevel 8 >> >>"
                else "") +
                " >>",
        )
    }

    val pageCount: Int get() = pageRefs.size

    /**
     * Appends one page on which [jpeg] is drawn over the whole page area.
     */
    fun addPage(
        jpeg: ByteArray,
        pixelWidth: Int,
        pixelHeight: Int,
        pageWidth: Float,
        pageHeight: Float,
    ) {
        // Each page takes three consecutive numbers, so the first page uses 4, 5 and 6.
        val imageObj = nextObject++
        val contentObj = nextObject++
        val pageObj = nextObject++

        writeStream(
            imageObj,
            "/Type /XObject /Subtype /Image /Width $pixelWidth /Height $pixelHeight " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",
            jpeg,
        )

        // Locale.US keeps a dot as decimal separator, which PDF syntax requires.
        val w = number(pageWidth)
        val h = number(pageHeight)
        // Scales the unit-square image to fill the whole page.
        writeStream(
            contentObj,
            dict = "",
            data = "q\n$w 0 0 $h 0 0 cm\n/Im0 Do\nQ\n".toByteArray(Charsets.UTF_8),
        )

        writeObject(
            pageObj,
            "<< /Type /Page /Parent $PAGES 0 R /MediaBox [0 0 $w $h] " +
                "/Contents $contentObj 0 R " +
                "/Resources << /XObject << /Im0 $imageObj 0 R >> >> >>",
        )
        pageRefs += pageObj
    }

    /** Writes the Pages tree, xref table and trailer. Idempotent. */
    fun finish() {
        // Lets close() run after finish() without appending a second trailer.
        if (finished) return
        finished = true

        // Object 2 is referenced by the catalog and every page but written last, because Count and
        // Kids are only known now.
        writeObject(
            PAGES,
            "<< /Type /Pages /Count ${pageRefs.size} /Kids [" +
                pageRefs.joinToString(" ") { "$it 0 R" } + "] >>",
        )
        // Written through writeObject, so the encryption dictionary itself stays unencrypted.
        encryptDict?.let { writeObject(ENCRYPT, it) }

        val xrefStart = position
        val xref = StringBuilder()
        // Entries run from 0 to nextObject - 1. Object 3 is never written without a password and
        // gets a free entry below.
        xref.append("xref\n0 $nextObject\n")
        xref.append("0000000000 65535 f \n")
        for (number in 1 until nextObject) {
            val offset = offsets[number]
            if (offset == null) {
                xref.append("0000000000 00000 f \n")
            } else {
                // Each entry must be exactly 20 bytes, which is why it ends with a space before
                // the newline.
                xref.append(String.format(Locale.US, "%010d 00000 n \n", offset))
            }
        }

        val id = hex(fileId)
        xref.append("trailer\n<< /Size $nextObject /Root $CATALOG 0 R")
        if (encryptDict != null) xref.append(" /Encrypt $ENCRYPT 0 R")
        xref.append(" /ID [<$id> <$id>] >>\n")
        xref.append("startxref\n$xrefStart\n%%EOF\n")
        raw(xref.toString().toByteArray(Charsets.UTF_8))
        out.flush()
    }

    override fun close() {
        finish()
        out.close()
    }

    private fun writeObject(number: Int, body: String) {
        offsets[number] = position
        raw("$number 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
    }

    private fun writeStream(number: Int, dict: String, data: ByteArray) {
        val payload = if (fileKey != null) encryptData(data, fileKey) else data
        offsets[number] = position
        // Length counts the encrypted payload including its IV. For example, a 1000-byte JPEG
        // gives 16 + 1008 = 1024.
        val entries = if (dict.isEmpty()) "/Length ${payload.size}"
        else "$dict /Length ${payload.size}"
        raw("$number 0 obj\n<< $entries >>\nstream\n".toByteArray(Charsets.ISO_8859_1))
        raw(payload)
        raw("\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1))
    }

    /** AES-256 with a random per-object IV prefix, PKCS#7 padded. */
    private fun encryptData(data: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv),
        )
        // The IV is stored in front of the ciphertext, where the reader takes it from the stream's
        // first 16 bytes.
        return iv + cipher.doFinal(data)
    }

    private fun raw(data: ByteArray) {
        out.write(data)
        position += data.size
    }

    private fun number(value: Float): String =
        String.format(Locale.US, "%.2f", value)

    private companion object {
        const val CATALOG = 1
        const val PAGES = 2
        const val ENCRYPT = 3
        const val FIRST_FREE = 4
    }
}

private fun hex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it) }
