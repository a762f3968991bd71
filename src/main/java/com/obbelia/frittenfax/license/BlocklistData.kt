package com.obbelia.frittenfax.license

/** Eine geprüfte Sperrliste: Stand (ISO-Datum), gesperrte Lizenz-Nummern und das Roh-Token. */
data class BlocklistData(val stand: String, val ids: Set<String>, val text: String)
