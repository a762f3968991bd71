package com.obbelia.frittenfax.license

/** Die Editionen der App; [rank] ordnet sie (höher = mehr Funktionen). */
enum class Edition(val rank: Int) {
    FREE(0),
    PRO(1),
    BUSINESS(2);

    companion object {
        /** Edition zum Stufennamen eines Schlüssels oder des PCs ("pro", "business"); sonst FREE. */
        fun fromTier(tier: String?): Edition =
            entries.firstOrNull { it.name.equals(tier?.trim(), ignoreCase = true) } ?: FREE
    }
}
