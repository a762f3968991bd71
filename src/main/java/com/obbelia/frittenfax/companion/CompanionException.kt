package com.obbelia.frittenfax.companion

/** Fehler im Gespräch mit dem PC; [status] ist der HTTP-Status (bei SERVER). */
class CompanionException(val kind: Kind, val status: Int = 0) : Exception("${kind.name} $status") {
    enum class Kind { UNREACHABLE, OFFER, CODE, TRIES, UNPAIRED, NEEDS_PRO, NO_ACCESS, BAD_RESPONSE, SERVER }
}
