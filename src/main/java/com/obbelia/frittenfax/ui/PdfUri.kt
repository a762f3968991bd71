package com.obbelia.frittenfax.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** A content URI for [file] (app files or cache) through the app's FileProvider. */
fun Context.pdfUri(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
