package com.obbelia.frittenfax.fax

/**
 * Fax numbers as the user types them, turned into one canonical form (`+<country><number>`)
 * for lookups, and into the digits a SIP call dials.
 */
object FaxNumbers {

    /** Separators a written number may contain. */
    private const val SEPARATORS = " -/().\u00A0"

    /**
     * The canonical form of [number], or null if it holds other characters or too few digits.
     * A leading [dialPrefix] (the exchange line) is dropped first; `00` and a leading `0` become
     * the international form with [homeCountry]. A number without any prefix stays as digits.
     */
    fun normalize(number: String, homeCountry: String = "49", dialPrefix: String = ""): String? {
        val s = number.trim()
        val plus = s.startsWith("+")
        val body = if (plus) s.substring(1) else s
        if (body.any { !it.isDigit() && it !in SEPARATORS }) return null
        var digits = body.filter(Char::isDigit)
        if (digits.length < MIN_DIGITS) return null
        if (plus) return "+$digits"
        if (dialPrefix.isNotEmpty() && digits.startsWith(dialPrefix) && digits.length - dialPrefix.length >= MIN_DIGITS) {
            digits = digits.removePrefix(dialPrefix)
        }
        return when {
            digits.startsWith("00") -> "+" + digits.substring(2)
            digits.startsWith("0") -> "+$homeCountry" + digits.substring(1)
            else -> digits
        }
    }

    /** Was ein SIP-Ruf wählt: nur Ziffern, `+` als `00`, mit der Amtsholung davor. */
    fun forSip(number: String, dialPrefix: String): String {
        val s = number.trim()
        val digits = s.filter(Char::isDigit)
        return dialPrefix + if (s.startsWith("+")) "00$digits" else digits
    }

    /** Eine Nummer zum Lesen: aus dem Heimatland national mit `0`, sonst international mit `+`. */
    fun display(number: String, homeCountry: String = "49"): String {
        val canonical = normalize(number, homeCountry) ?: return number.trim()
        return if (canonical.startsWith("+$homeCountry")) "0" + canonical.removePrefix("+$homeCountry") else canonical
    }

    /**
     * Several numbers in one field, separated by `,`, `;` or line breaks, each in its canonical
     * form and without repeats; null if one of them is no number.
     */
    fun parseRecipients(text: String, homeCountry: String = "49", dialPrefix: String = ""): List<String>? =
        text.split(',', ';', '\n').filter { it.isNotBlank() }
            .map { normalize(it, homeCountry, dialPrefix) ?: return null }
            .distinct()

    private const val MIN_DIGITS = 3
}
