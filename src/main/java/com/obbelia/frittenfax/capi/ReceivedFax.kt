package com.obbelia.frittenfax.capi

import java.io.File

/**
 * Ein empfangenes Fax als TIFF.
 *
 * @property complete alle Seiten fehlerfrei angekommen
 * @property faxId Kennung der Gegenstelle
 * @property from Rufnummer des Anrufers
 * @property speed Bitrate
 */
data class ReceivedFax(
    val tiffFile: File,
    val pageCount: Int,
    val complete: Boolean,
    val faxId: String,
    val from: String,
    val speed: Int,
    val durationSeconds: Int,
)
