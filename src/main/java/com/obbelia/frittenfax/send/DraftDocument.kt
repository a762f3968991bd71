package com.obbelia.frittenfax.send

import java.io.File

/** A document of the Send draft: its file, display name, whether it is a PDF, and its page count. */
data class DraftDocument(val file: File, val name: String, val isPdf: Boolean, val pages: Int)
