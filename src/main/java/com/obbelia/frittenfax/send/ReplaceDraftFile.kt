/*
 * Deletes only the old document's file, leaving the receiver's own file untouched.
 */
package com.obbelia.frittenfax.send

internal fun DraftDocument.replaceDraftFile(old: DraftDocument) {
    old.file.delete()
}
