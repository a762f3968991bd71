package com.obbelia.frittenfax.phone

import com.obbelia.frittenfax.fax.FaxNumbers

/**
 * Turning whatever the user typed into something the dialer can use.
 *
 * `*` and `#` mean something to a telephone exchange, so an input carrying either of them is
 * treated as a feature code: only digits, `*` and `#` are kept, and it is rejected only when
 * no digit is left. Every other input is normalized like a fax number.
 */
object PhoneNumbers {

    fun dial(
        input: String,
        homeCountry: String = "49",
        dialPrefix: String = "",
    ): String? {
        val s = input.trim()
        return if ("*" in s || "#" in s) {
            // Spaces, dashes and any other characters are dropped, so "*31# 030-123" becomes
            // "*31#030123".
            val trimmed = s.filter { it.isDigit() || it == '*' || it == '#' }
            // Input made only of `*` and `#`, such as "*#", gives null.
            trimmed.takeIf { it.any(Char::isDigit) }
        } else {
            FaxNumbers.normalize(s, homeCountry, dialPrefix)
        }
    }
}
