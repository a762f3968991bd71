package com.obbelia.frittenfax.license

/** Ergebnis der Schlüsselprüfung: OK oder der Grund der Ablehnung. */
enum class LicenseReason { OK, MISSING, FORMAT, NO_PUBLIC_KEY, SIGNATURE, VERSION, TIER, BLOCKED, EXPIRED }
