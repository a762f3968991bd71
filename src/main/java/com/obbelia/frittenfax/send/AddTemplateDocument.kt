package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.data.FaxTemplate
import java.io.File

// Copies the template into the draft directory; null if the copy fails
internal fun SendDraft.addTemplateDocument(app: Context, template: FaxTemplate): DraftDocument? =
    runCatching {
        val dir = SendDraft.draftDir(app).apply { mkdirs() }
        // The nanoTime prefix lets one template be added twice without both copies sharing a file.
        val dst = File(dir, "${System.nanoTime()}_${template.file.name}")
        template.file.copyTo(dst, overwrite = true)
        DraftDocument(dst, template.name, template.isPdf, template.pages)
    }.getOrNull()
