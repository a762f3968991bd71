package com.obbelia.frittenfax.data

import java.io.File

/** Ein gespeichertes Dokument zum Wiederverwenden; [file] liegt unter filesDir/templates. */
data class FaxTemplate(
    val id: String,
    val name: String,
    val file: File,
    val isPdf: Boolean,
    val pages: Int,
)
