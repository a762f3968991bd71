package com.obbelia.frittenfax.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat

/**
 * Liest die Telefonbuch-Nummern über den **Contacts-Provider**, jede mit dem Typ-Label,
 * das Android dazu liefert, und markiert Faxnummern.
 *
 * Ohne erteilte Berechtigung ist die Liste leer.
 */
object ContactsSource {
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun load(context: Context): List<ContactNumber> {
        // Without READ_CONTACTS the provider query would throw a SecurityException, so an empty
        // list is returned instead.
        if (!hasPermission(context)) return emptyList()
        val numbers = mutableListOf<ContactNumber>()
        val projection =
            arrayOf(
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
            )
        context.contentResolver
            .query(
                Phone.CONTENT_URI,
                projection,
                null,
                null,
                "${Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Indices follow the projection order: 0 name, 1 number, 2 type, 3 label. Null
                    // or blank numbers are skipped.
                    val number = cursor.getString(1)?.trim().orEmpty()
                    if (number.isEmpty()) continue
                    val type = cursor.getInt(2)
                    val rawLabel = cursor.getString(3)
                    // [Phone.getTypeLabel] liefert die Bezeichnung in der Systemsprache.
                    // Als Fax gilt der Fax-Typ oder „fax" im Label.
                    val label = Phone.getTypeLabel(context.resources, type, rawLabel).toString()
                    // The label test also catches custom types whose label contains "fax" in any
                    // letter case.
                    val isFax =
                        type == Phone.TYPE_FAX_WORK ||
                            type == Phone.TYPE_FAX_HOME ||
                            label.contains("fax", ignoreCase = true)
                    numbers +=
                        ContactNumber(
                            name = cursor.getString(0).orEmpty(),
                            number = number,
                            isFax = isFax,
                            typeLabel = label,
                        )
                }
            }
        // Gleiche Nummer beim gleichen Kontakt nur einmal; der erste Eintrag zählt.
        val seen = HashSet<Pair<String, String>>()
        // The key is name plus RecipientBook.keyOf(number), or the raw number when that returns
        // null. The filter keeps cursor order, which is sorted by name.
        return numbers.filter { contact ->
            seen.add(contact.name to (RecipientBook.keyOf(contact.number) ?: contact.number))
        }
    }
}
