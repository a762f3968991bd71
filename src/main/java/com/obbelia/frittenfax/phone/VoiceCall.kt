package com.obbelia.frittenfax.phone

/** Standard-Code zur Rufnummernunterdrückung fürs CAPI. */
const val DEFAULT_HIDE_CODE_CAPI = "*31#"

/** Fürs SIP gibt es keinen Standard-Code; leer heißt: keine Unterdrückung per Vorwahl. */
const val DEFAULT_HIDE_CODE_SIP = ""

/** Notrufnummern, die nie mit Unterdrückungscode gewählt werden. */
val EMERGENCY_NUMBERS = setOf("110", "112")

/** Code + Nummer, oder null, wenn kein Code gesetzt, die Nummer ungültig oder ein Notruf ist. */
fun hiddenDial(number: String, code: String): String? =
    if (code.isNotBlank() && number.matches(Regex("^\\+?[0-9]+$")) && number !in EMERGENCY_NUMBERS)
        /**
         * Number must be digits with an optional leading "+"; "*31#" and "0123" give "*31#0123".
         */
        code + number else null
