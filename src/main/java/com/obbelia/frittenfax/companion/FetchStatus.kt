package com.obbelia.frittenfax.companion

/** Fetches the PC's status; if the target is unreachable, looks the PC up again and retries
 *  once at the address that was found. */
internal suspend fun fetchStatus(target: CompanionTarget): CompanionResponse =
    try {
        Companion.client.request(target, "GET", "status")
    } catch (e: CompanionException) {
        // Only an unreachable target triggers a fresh lookup; other errors propagate.
        if (e.kind != CompanionException.Kind.UNREACHABLE) throw e
        // If the lookup finds nothing, the original error is rethrown.
        val (host, port) = Companion.client.find(target) ?: throw e
        Companion.client.request(
            CompanionTarget(target.pcId, target.deviceId, target.deviceKey, listOf(host), port),
            "GET",
            "status",
        )
    }
