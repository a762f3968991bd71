package com.obbelia.frittenfax.fritzbox

/**
 * Ein Eintrag der Anrufliste der Box. [number] ist die Gegenstelle (bei abgehenden Anrufen
 * die gewählte Nummer), [date] wie von der Box geliefert ("dd.MM.yy HH:mm"),
 * [duration] als "h:mm".
 */
data class CallEntry(
    val id: String,
    val type: Type,
    val name: String,
    val number: String,
    val device: String,
    val date: String,
    val duration: String,
) {
    enum class Type { INCOMING, MISSED, OUTGOING, REJECTED, OTHER }

    /** Das Gespräch lief über ein Faxgerät bzw. den Faxempfang der Box. */
    val isFaxDevice: Boolean
        get() = device.contains("fax", ignoreCase = true)
}
