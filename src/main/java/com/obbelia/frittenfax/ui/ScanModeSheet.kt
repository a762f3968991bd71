/*
 * Offers three ways to start a scan in a modal bottom sheet: one action row each with icon, title
 * and hint, each calling its own callback. The sheet starts nothing itself and does not close on a
 * choice, so the caller decides what each choice and a dismissal do. startScan only forwards to
 * the scanner's start.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

/** Opens the scan flow's mode choice. */
fun startScan(scanner: DocumentScanner) = scanner.start()

/**
 * Wahl der Scan-Art: Dokumentenscanner (Kanten automatisch), Kamerafoto als A4-Seite, oder ein
 * Bild aus der Galerie, dessen Ecken im Scan-Dialog gesetzt werden.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanModeSheet(onAuto: () -> Unit, onCamera: () -> Unit, onGallery: () -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.send_scan),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // The rows appear in this order: automatic scanner, camera photo, gallery image.
            ActionRow(FaxIcons.scan, stringResource(R.string.scan_mode_auto), stringResource(R.string.scan_mode_auto_hint), onAuto)
            // The camera choice reuses the PDF icon and the photo title string.
            ActionRow(FaxIcons.pdf, stringResource(R.string.photo_title), stringResource(R.string.scan_mode_camera_hint), onCamera)
            ActionRow(FaxIcons.attach, stringResource(R.string.scan_mode_gallery), stringResource(R.string.scan_mode_gallery_hint), onGallery)
        }
    }
}
