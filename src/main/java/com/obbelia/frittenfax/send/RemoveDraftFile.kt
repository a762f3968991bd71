/*
 * Deletes a document's file; a failed delete leaves it in place without raising an error.
 */
package com.obbelia.frittenfax.send

internal fun DraftDocument.removeDraftFile() {
    file.delete()
}
