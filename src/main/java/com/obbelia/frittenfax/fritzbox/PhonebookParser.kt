/*
 * Flattens a phonebook XML into one BoxContact per number. It walks each phonebook, then each
 * contact in it, then each number under that contact's telephony elements. Every number carries
 * the contact's realName, or an empty name when there is none.
 */
package com.obbelia.frittenfax.fritzbox

/** Liest ein Telefonbuch der Box: je Nummer eines Kontakts ein [BoxContact]. */
object PhonebookParser {

    fun parse(xml: String): List<BoxContact> =
        parseBoxXml(xml).children("phonebook").flatMap { book ->
            book.children("contact").flatMap { contact ->
                val name = contact.children("person").firstOrNull()?.text("realName").orEmpty()
                contact.children("telephony").flatMap { it.children("number") }.mapNotNull { n ->
                    val number = n.textContent.trim()
                    val type = n.getAttribute("type")
                    // Blank numbers are dropped, and any type starting with "fax", in any case,
                    // marks the entry as a fax.
                    if (number.isEmpty()) null
                    else BoxContact(name, number, type, isFax = type.startsWith("fax", ignoreCase = true))
                }
            }
        }
}
