package com.obbelia.frittenfax.ui

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.send.DraftDocument

import java.io.File
import java.net.URLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Name, unter dem eine Datei die App verlaesst: unzulaessige Zeichen werden
 * durch "_" ersetzt, ein leerer Name wird zu "Fax", und ein PDF bekommt die
 * Endung ".pdf", falls sie fehlt.
 */
fun exportName(doc: DraftDocument): String {
    // Reserved path characters and control characters become "_" before trimming, so "a/b" gives
    // "a_b" and a name of only spaces gives "Fax".
    val safe = doc.name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
        .ifEmpty { "Fax" }
    // The check ignores case, so "Brief.PDF" stays as it is and "Brief" becomes "Brief.pdf".
    return if (doc.isPdf && !safe.endsWith(".pdf", ignoreCase = true)) "$safe.pdf" else safe
}

private fun mimeOf(document: DraftDocument): String = when {
    document.isPdf -> "application/pdf"
    else -> URLConnection.guessContentTypeFromName(document.name) ?: "image/jpeg"
}

/** Android bis 9 haelt den freien Zugriff auf den Download-Ordner hinter einer Berechtigung. */
fun needsLegacyWritePermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED

/**
 * Legt eine Kopie des Entwurfs im Download-Ordner an.
 * Gibt den tatsaechlich vergebenen Namen zurueck – der weicht ab, wenn dort schon
 * eine Datei dieses Namens liegt – oder null bei einem Fehler.
 */
fun saveToDownloads(context: Context, doc: DraftDocument): String? = runCatching {
    val name = exportName(doc)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val directory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        directory.mkdirs()
        // For "Fax.pdf" this gives "Fax" and ".pdf", so copies are named "Fax (1).pdf". A name
        // without a dot keeps no extension.
        val base = name.substringBeforeLast('.')
        val extension = name.substringAfterLast('.', "")
        val suffix = if (extension.isEmpty()) "" else ".$extension"
        var target = File(directory, name)
        var copy = 1
        // Was schon liegt, wird nicht ueberschrieben; stattdessen "Name (n).ext".
        while (target.exists()) target = File(directory, "$base ($copy)$suffix").also { copy++ }
        // Without overwrite, a file that appears here in the meantime throws, and runCatching
        // turns that into null.
        doc.file.copyTo(target)
        // Die neue Datei dem Medienscanner melden.
        MediaScannerConnection.scanFile(
            context, arrayOf(target.path), arrayOf(mimeOf(doc)), null
        )
        target.name
    } else {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mimeOf(doc))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // The entry stays pending while the bytes are written and is only released by the
            // update below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A failed insert returns null from saveToDownloads itself.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return null
        try {
            resolver.openOutputStream(uri)?.use { output ->
                doc.file.inputStream().use { it.copyTo(output) }
            } ?: error("no output stream")
            // Only IS_PENDING is sent in the update, so the other values are not written again.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (failure: Exception) {
            // Removes the half-written pending entry before the error is passed on.
            resolver.delete(uri, null, null)
            throw failure
        }
        // Den vom Provider vergebenen Namen lesen; ohne ihn bleibt der gewaehlte.
        resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: name
    }
}.getOrNull()

/**
 * Bereitet den Android-Teilen-Dialog fuer den Entwurf vor; null bei einem Fehler.
 */
fun prepareShare(context: Context, doc: DraftDocument): Intent? = runCatching {
    // A fixed subfolder, so sharing the same name again replaces the earlier copy.
    val directory = File(context.cacheDir, "teilen").apply { mkdirs() }
    // Kopie unter bereinigtem Namen, damit der Empfaenger einen lesbaren Dateinamen sieht.
    val shareFile = File(directory, exportName(doc)).also { doc.file.copyTo(it, overwrite = true) }
    val uri = context.pdfUri(shareFile)
    val intent = Intent(android.content.Intent.ACTION_SEND).apply {
        type = mimeOf(doc)
        putExtra(android.content.Intent.EXTRA_STREAM, uri)
        // Der Dateiname dient als Label des ClipData.
        clipData = ClipData.newRawUri(shareFile.name, uri)
        // The read grant covers URIs in the ClipData, which is why the URI also appears there.
        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    android.content.Intent.createChooser(intent, context.getString(R.string.share))
}.getOrNull()

/** Schreibt den Entwurf an die gewaehlte Stelle; false bei einem Fehler. */
fun saveToUri(context: Context, doc: DraftDocument, target: Uri): Boolean = runCatching {
    // "wt" truncates, so a longer existing file keeps no trailing bytes.
    context.contentResolver.openOutputStream(target, "wt")?.use { output ->
        doc.file.inputStream().use { it.copyTo(output) }
    } ?: return@runCatching false
    true
}.getOrDefault(false)

/**
 * "Speichern unter …": ein PDF wird als PDF-Dokument angelegt, alles andere als
 * JPEG-Dokument. Nach erfolgreichem Schreiben wird onSaved aufgerufen.
 */
@Composable
fun rememberSaveAs(onSaved: (DraftDocument) -> Unit = {}): (DraftDocument) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource only works during composition, so the texts are read here for the callbacks.
    val doneText = stringResource(R.string.save_as_done)
    val failedText = stringResource(R.string.save_as_failed)
    // Das Dokument, fuer das gerade ein Ziel gewaehlt wird.
    var pending by remember { mutableStateOf<DraftDocument?>(null) }
    fun onWritten(uri: Uri?) {
        val document = pending ?: return
        // Cleared before the URI check, so a cancelled picker also resets the state.
        pending = null
        uri ?: return
        scope.launch {
            val saved = withContext(Dispatchers.IO) { saveToUri(context, document, uri) }
            Toast.makeText(
                context,
                if (saved) doneText.format(exportName(document)) else failedText,
                Toast.LENGTH_LONG
            ).show()
            if (saved) onSaved(document)
        }
    }
    val pdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri -> onWritten(uri) }
    val jpegLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/jpeg")
    ) { uri -> onWritten(uri) }
    // pending is set before launch because the result callback reads it.
    return { document ->
        pending = document
        runCatching {
            if (document.isPdf) pdfLauncher.launch(exportName(document))
            else jpegLauncher.launch(exportName(document))
        }.onFailure {
            // If no app can create the document, launch throws and nothing stays pending.
            pending = null
            Toast.makeText(context, R.string.save_as_failed, Toast.LENGTH_LONG).show()
        }
    }
}
