package com.obbelia.frittenfax.fax

/**
 * Die Dateinamen der Faxablage der Box: empfangen `17.12.26_13.45_Telefax.0301234567.pdf`,
 * Sendekopie `17.12.26_13.45_Telefax_gesendet.0301234567.pdf` (die Nummer ist dann die des
 * Empfängers).
 */
object FaxFileName {
    private val pattern = Regex("""_Telefax(_gesendet)?\.([^.]*)\.pdf$""", RegexOption.IGNORE_CASE)

    /** Die Nummer der Gegenstelle aus dem Namen, null wenn keine (z. B. "unbekannt"). */
    fun senderNumber(fileName: String): String? =
        pattern.find(fileName)?.groupValues?.get(2)?.takeIf { n -> n.any(Char::isDigit) }

    fun isSentCopy(fileName: String): Boolean = pattern.find(fileName)?.groups?.get(1) != null
}
