/*
 * Holds the PC's reported status and converts it to and from JSON with snake_case keys. toJson and
 * fromJson use the same keys, so a status written by one reads back equal through the other.
 */
package com.obbelia.frittenfax.companion

import org.json.JSONObject

/** Stand des PCs (GET status). */
data class CompanionStatus(
    val protocol: Int = 1,
    val name: String = "",
    val version: String = "",
    val edition: String = "",
    val faxRunning: Boolean = false,
    val licenseValid: Boolean = false,
    val licenseTier: String = "",
    val licenseId: String = "",
    val credentialsAllowed: Boolean = false,
    val newReceived: Int = 0,
    val queueWaiting: Int = 0,
) {
    fun toJson(): String = JSONObject()
        .put("protocol", protocol).put("name", name).put("version", version).put("edition", edition)
        .put("fax_running", faxRunning).put("license_valid", licenseValid)
        .put("license_tier", licenseTier).put("license_id", licenseId)
        .put("credentials_allowed", credentialsAllowed)
        .put("new_received", newReceived).put("queue_waiting", queueWaiting)
        .toString()

    companion object {
        // Missing keys fall back to the opt defaults: protocol 1, empty strings, false and 0. So
        // {} gives the same value as CompanionStatus().
        fun fromJson(o: JSONObject) = CompanionStatus(
            o.optInt("protocol", 1), o.optString("name"), o.optString("version"), o.optString("edition"),
            o.optBoolean("fax_running"), o.optBoolean("license_valid"),
            o.optString("license_tier"), o.optString("license_id"),
            o.optBoolean("credentials_allowed"),
            o.optInt("new_received"), o.optInt("queue_waiting"),
        )
    }
}
