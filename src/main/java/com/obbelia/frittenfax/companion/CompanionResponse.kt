package com.obbelia.frittenfax.companion

import org.json.JSONObject

/** Antwort des PCs: [type] "json", "pdf" oder der Inhaltstyp; [host]/[port] = die Adresse, die geantwortet hat. */
class CompanionResponse(val type: String, val body: ByteArray, val host: String, val port: Int) {
    fun json(): JSONObject = try {
        JSONObject(String(body))
    } catch (e: Exception) {
        throw CompanionException(CompanionException.Kind.BAD_RESPONSE)
    }
}
