package com.obbelia.frittenfax.fax

/**
 * Brücke zur nativen Fax-Bibliothek (spandsp mit libtiff, JNI-Glue in src/main/c): Fax-TIFFs
 * lesen und die T.30-Sitzung über G.711-Audio oder T.38, die [SipFaxSession] antreibt.
 */
object NativeFax {
    init {
        System.loadLibrary("frittenfax")
    }

    /** [0] Breite in Pixeln, [1] vertikale und [3] horizontale Auflösung in dpi, [2] Seitenzahl; null wenn unlesbar. */
    @JvmStatic external fun tiffInfo(path: String): IntArray?

    /** Seite [index]: 1 Bit je Pixel, MSB zuerst, zeilenweise auf Bytes aufgefüllt, 1 = schwarz. */
    @JvmStatic external fun readBilevelPage(path: String, index: Int): ByteArray?

    /** Text zum T.30-Abschlusscode (0 = OK). */
    @JvmStatic external fun completionText(code: Int): String

    // === T.30-Sitzung; ein Handle gehört einem Thread ===

    /** Sendet [file] (caller) oder empfängt nach [file]; 0, wenn die Sitzung nicht angelegt werden konnte. */
    @JvmStatic external fun open(caller: Boolean, t38: Boolean, file: String, ident: String, header: String, ecm: Boolean, modems: Int): Long

    @JvmStatic external fun audioRx(handle: Long, samples: ShortArray, n: Int)

    /** Füllt [samples] mit dem nächsten Sendesignal; liefert die Zahl der Abtastwerte. */
    @JvmStatic external fun audioTx(handle: Long, samples: ShortArray): Int

    @JvmStatic external fun t38Rx(handle: Long, ifp: ByteArray, seq: Int)

    /** Zeit um [samples] (8000 je Sekunde) weiterschalten; true, wenn die Sitzung beendet ist. */
    @JvmStatic external fun t38Tick(handle: Long, samples: Int): Boolean

    /** Nächstes zu sendendes IFP-Paket; null, wenn keins wartet. */
    @JvmStatic external fun t38Take(handle: Long): ByteArray?

    /** [0] beendet (1), [1] T.30-Ergebnis, [2] übertragene Seiten, [3] Bitrate. */
    @JvmStatic external fun status(handle: Long, caller: Boolean): IntArray

    @JvmStatic external fun remoteIdent(handle: Long): String

    /** Beendet und gibt frei; liefert den T.30-Abschlusscode. */
    @JvmStatic external fun close(handle: Long): Int
}
