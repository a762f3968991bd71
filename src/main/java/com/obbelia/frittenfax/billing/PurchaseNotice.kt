package com.obbelia.frittenfax.billing

/** Stand des letzten Kaufs: nichts zu melden, ausstehend oder fehlgeschlagen. */
enum class PurchaseNotice { NONE, PENDING, FAILED }
