/*
 * Runs a document capture flow in Compose: a mode sheet leads to the ML Kit scanner, the camera or
 * the gallery, and the results come back as a ScanResult holding a PDF URI. Camera shots go to one
 * of two dialogs. A4 shots become a single-page PDF. Scan shots and gallery images are saved page
 * by page into scanPages and merged by finishScan once the user stops adding pages, cancels or
 * something fails. Launcher callbacks and dialog handlers share state through Compose state, and
 * slow file work runs on Dispatchers.IO inside the composition's scope.
 */
package com.obbelia.frittenfax.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Erzeugt den Scan-Flow (Modus-Wahl -> Aufnahme -> Seite-hinzu-/-fertig-Dialog) inklusive aller
 * Launcher/States und Dialoge. Kapselt die ML-Kit-, Kamera-, Galerie- und A4-Foto-Logik.
 */
@Composable
fun rememberDocumentScanner(onResult: (ScanResult) -> Unit, onNotice: (String) -> Unit): DocumentScanner {
    // Launchers and coroutines are created once, so the updated state makes them call the newest
    // callbacks rather than those captured at the first composition.
    val onResultSafe by rememberUpdatedState(onResult)
    val onNoticeSafe by rememberUpdatedState(onNotice)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scanner = remember { DocumentScanner() }

    val photoFailed = stringResource(R.string.photo_failed)
    val photoNoCamera = stringResource(R.string.photo_no_camera)
    // One fixed cache file serves every camera shot and is deleted after each capture attempt.
    val photoFile = remember { File(context.cacheDir, "foto/kamera.jpg") }
    var scanSource by remember { mutableStateOf<Bitmap?>(null) }
    var a4Source by remember { mutableStateOf<Bitmap?>(null) }
    // Holds the saved page files across repeated capture rounds until finishScan empties the list.
    val scanPages = remember { mutableStateListOf<File>() }
    var photoTarget by remember { mutableStateOf(PhotoTarget.SCAN) }
    var fromGallery by remember { mutableStateOf(false) }

    // The list is copied and cleared before anything else, so a second call finds it empty and
    // returns without a notice or a PDF. Page files are deleted after writing, whether or not the
    // PDF was written.
    fun finishScan() {
        val pages = scanPages.toList()
        scanPages.clear()
        if (pages.isEmpty()) return
        scope.launch {
            val pdf = withContext(Dispatchers.IO) {
                val result = writeScanPdf(context, pages)
                pages.forEach { it.delete() }
                result
            }
            if (pdf == null) onNoticeSafe(photoFailed) else
                onResultSafe(ScanResult(Uri.fromFile(pdf), "Scan", fromCamera = true))
        }
    }

    // Ergebnis des ML-Kit-Dokumentenscanners (PDF).
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing result intent or PDF is ignored without a notice.
            GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf?.uri?.let {
                onResultSafe(ScanResult(it, "Scan", fromCamera = false))
            }
        }
    }

    // Kamerafoto: je nach Ziel in den Scan- oder den A4-Dialog.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) { photoFile.delete(); if (photoTarget == PhotoTarget.SCAN) finishScan(); return@rememberLauncherForActivityResult }
        // A cancelled shot ends a multi-page scan with the pages taken so far. In A4 mode the shot
        // is simply dropped.
        scope.launch {
            // The photo file is deleted right after loading, whether decoding worked or not.
            val bitmap = withContext(Dispatchers.IO) { loadPhoto(photoFile, 2600).also { photoFile.delete() } }
            // A failed decode also calls finishScan in A4 mode, where the page list is normally
            // empty, so nothing more happens.
            if (bitmap == null) { onNoticeSafe(photoFailed); finishScan() }
            else if (photoTarget == PhotoTarget.A4) a4Source = bitmap else scanSource = bitmap
        }
    }

    // Galerie-Bild wird als Scan-Seite im Dialog angezeigt.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { finishScan(); return@rememberLauncherForActivityResult }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { loadImage(context, uri) }
            if (bitmap == null) { onNoticeSafe(photoFailed); finishScan() } else scanSource = bitmap
        }
    }

    fun launchCamera() {
        // Creates the cache subfolder before its URI is handed to the camera app.
        photoFile.parentFile?.mkdirs()
        try {
            cameraLauncher.launch(context.pdfUri(photoFile))
        } catch (e: ActivityNotFoundException) {
            // Thrown when no app can take the picture. Pages already collected are still merged.
            onNoticeSafe(photoNoCamera)
            finishScan()
        }
    }

    // The target decides whether the bitmap opens the A4 dialog or the page dialog. Clearing
    // fromGallery makes any "more" request use the camera again.
    fun takePhoto(target: PhotoTarget) {
        photoTarget = target
        fromGallery = false
        launchCamera()
    }

    fun startAuto() {
        // Without an Activity the scanner cannot be started, and nothing happens.
        val activity = context.findActivity() ?: return
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(20)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // A failed start, whether reported to the listener or thrown, falls back to the camera in
        // multi-page scan mode.
        try {
            GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
                .addOnSuccessListener { scanLauncher.launch(IntentSenderRequest.Builder(it).build()) }
                .addOnFailureListener { takePhoto(PhotoTarget.SCAN) }
        } catch (e: Throwable) { takePhoto(PhotoTarget.SCAN) } // Scanner nicht startbar -> Kamera
    }

    fun startGallery() {
        fromGallery = true
        pickImageLauncher.launch("image/*")
    }

    // Each option closes the sheet before it starts its source. Dismissing only closes the sheet.
    if (scanner.choosing) {
        ScanModeSheet(
            onAuto = { scanner.choosing = false; startAuto() },
            onCamera = { scanner.choosing = false; takePhoto(PhotoTarget.A4) },
            onGallery = { scanner.choosing = false; startGallery() },
            onDismiss = { scanner.choosing = false },
        )
    }
    // For example, with two pages already saved, pagesBefore is 2 while the third page is being
    // edited.
    scanSource?.let { bitmap ->
        // Seite uebernehmen, dann auf Wunsch die naechste aus derselben Quelle holen.
        ScanPageDialog(
            source = bitmap,
            pagesBefore = scanPages.size,
            onPage = { page, more ->
                scanSource = null
                scope.launch {
                    // A page that fails to save is reported and skipped, and the flow goes on.
                    val file = withContext(Dispatchers.IO) { saveScanPage(context, page) }
                    if (file != null) scanPages.add(file) else onNoticeSafe(photoFailed)
                    // Weitere Seite aus derselben Quelle, sonst PDF erzeugen.
                    if (more) {
                        // "More" repeats the source of the current round, either the gallery or
                        // the camera.
                        if (fromGallery) startGallery() else takePhoto(PhotoTarget.SCAN)
                    } else finishScan()
                }
            },
            onCancel = { scanSource = null; finishScan() },
        )
    }
    // An A4 photo becomes its own single-page PDF and never touches scanPages. Dismissing discards
    // it without a notice.
    a4Source?.let { bitmap ->
        A4PhotoDialog(
            source = bitmap,
            onConfirm = { page ->
                a4Source = null
                scope.launch {
                    val pdf = withContext(Dispatchers.IO) { writeA4Pdf(context, page) }
                    if (pdf == null) onNoticeSafe(photoFailed) else
                        onResultSafe(ScanResult(Uri.fromFile(pdf), "A4-Foto", fromCamera = true))
                }
            },
            onDismiss = { a4Source = null },
        )
    }

    // Setting choosing on the returned scanner shows the mode sheet on the next composition.
    return scanner
}
