package com.obbelia.frittenfax.companion

import android.content.Context
import android.graphics.BitmapFactory
import com.obbelia.frittenfax.data.CoverLogo
import com.obbelia.frittenfax.data.SenderProfiles

/** Spiegelt die PC-Daten in die App: Logo hart, Profile weich —
 *  gleichnamige bleiben (Vorlagen-Bindung), der Rest kommt als
 *  Profil ohne Vorlage dazu. */
fun applyCompanionSync(
    items: Set<CompanionSync.Item>, app: Context, pc: CompanionSync.PcSettings
) {
    if (CompanionSync.Item.LOGO in items) {
        // Logo kommt als base64url-PNG; Fehler beim Dekodieren oder Speichern werden verschluckt.
        runCatching {
            val bytes = CompanionCrypto.unb64u(pc.json.optString("logo_png"))
            // Bytes that are not an image decode to null, leaving the stored logo unchanged.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { CoverLogo.save(app, it) }
        }
    }
    if (CompanionSync.Item.PROFILES in items) {
        val vorhanden = SenderProfiles.list(app)
        pc.profiles.forEach { neu ->
            val alt = vorhanden.firstOrNull { it.name.equals(neu.name, true) }
            // Names match ignoring case; a match keeps its id and cover template, a new name gets
            // an empty id and none. This loop only saves, so nothing is deleted.
            SenderProfiles.save(
                app, neu.copy(
                    id = alt?.id.orEmpty(),
                    coverProfile = alt?.coverProfile.orEmpty()
                )
            )
        }
    }
}
