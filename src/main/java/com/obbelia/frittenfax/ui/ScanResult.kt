package com.obbelia.frittenfax.ui

import android.net.Uri

/** A finished scan: the PDF at [uri]; [fromCamera] = the app made it (its file may be removed once imported). */
data class ScanResult(val uri: Uri, val name: String, val fromCamera: Boolean)

/** Where a camera photo goes: a scan page (corners, straighten) or an A4 frame. */
enum class PhotoTarget { SCAN, A4 }
