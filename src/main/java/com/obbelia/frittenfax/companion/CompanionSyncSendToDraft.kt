package com.obbelia.frittenfax.companion

import org.json.JSONObject

/** "An Computer senden": schickt body als Entwurf an den Computer. */
fun sendCompanionDraft(target: CompanionTarget, body: JSONObject): CompanionResponse =
    Companion.client.request(
        target, "POST", "draft",
        body.toString().toByteArray(), 60_000
    )
