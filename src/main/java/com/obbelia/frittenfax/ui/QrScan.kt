package com.obbelia.frittenfax.ui

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * ML Kit Code Scanner wrapper. Starts the Play-services scan UI directly via
 * GmsBarcodeScanning and hands the decoded payload back through callbacks.
 */
object QrScan {
  /** Whether Google Play services are available; any error counts as unavailable. */
  fun available(context: Context): Boolean =
    runCatching {
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
        ConnectionResult.SUCCESS
    }.getOrDefault(false)

  fun scan(
    activity: Activity,
    onText: (String) -> Unit,
    onFailure: () -> Unit,
  ) {
    val options =
      GmsBarcodeScannerOptions
        .Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()
    // If getClient or startScan throws synchronously, that is reported through onFailure as well.
    runCatching {
      GmsBarcodeScanning
        .getClient(activity, options)
        .startScan()
        .addOnSuccessListener { barcode: Barcode ->
          barcode.rawValue?.takeIf { it.isNotBlank() }?.let(onText) ?: onFailure()
        }.addOnFailureListener { onFailure() }
    }.onFailure { onFailure() }
  }
}
