package com.obbelia.frittenfax.fritzbox

/** Eine Fax-Datei in der Faxablage der Box; [modified] in Epoch-Millis. */
data class FaxFile(
    val name: String,
    val size: Long,
    val modified: Long,
)
