/*
 * Loads a draft document's whole file into memory; sendToPc calls this on the IO dispatcher.
 */
package com.obbelia.frittenfax.send

internal fun DraftDocument.readDraftBytes(): ByteArray = file.readBytes()
