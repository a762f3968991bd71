package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.LocalFaxes
import com.obbelia.frittenfax.data.SentEntry
import com.obbelia.frittenfax.fritzbox.FaxboxSmb
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File

/** Lädt das Fax als PDF auf dieses Gerät. Gibt Erfolg zurück. */
internal suspend fun downloadPdf(
    target: File, creds: FritzCredentials, context: Context, entry: SentEntry.Box
): Boolean = runCatching {
    target.parentFile?.mkdirs()
    // For example, "fax.pdf" is written as "fax.pdf.part" first, so the target never holds a
    // partial file.
    val tmp = File(target.path + ".part")
    val box = FaxboxSmb(creds, dir = LocalFaxes.dir(context))
    box.download(entry.fax, tmp)
    // This Boolean is the result, so a failed rename returns false, as does any exception.
    tmp.renameTo(target)   // erst nach vollständigem Download sichtbar werden
}.getOrDefault(false)
