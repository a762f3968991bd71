/*
 * Turns the box's call-list XML into CallEntry values. Each direct Call child of the root becomes
 * one entry, its numeric Type code is mapped to a CallEntry.Type, and the counterpart number is
 * chosen by call direction.
 */
package com.obbelia.frittenfax.fritzbox

/** Liest die Anrufliste der Box (`<root><Call>...</Call></root>`). */
object CallListParser {

    /**
     * Missing child elements give empty strings, and an unknown or absent Type code such as "4"
     * becomes OTHER.
     */
    fun parse(xml: String): List<CallEntry> =
        parseBoxXml(xml).children("Call").map { call ->
            val type = when (call.text("Type")) {
                "1", "9" -> CallEntry.Type.INCOMING
                "2" -> CallEntry.Type.MISSED
                "3", "11" -> CallEntry.Type.OUTGOING
                "10" -> CallEntry.Type.REJECTED
                else -> CallEntry.Type.OTHER
            }
            CallEntry(
                id = call.text("Id"),
                type = type,
                name = call.text("Name"),
                // Bei abgehenden Anrufen steht die Gegenstelle in Called, sonst in Caller
                number = if (type == CallEntry.Type.OUTGOING) call.text("Called") else call.text("Caller"),
                device = call.text("Device"),
                date = call.text("Date"),
                duration = call.text("Duration"),
            )
        }
}
