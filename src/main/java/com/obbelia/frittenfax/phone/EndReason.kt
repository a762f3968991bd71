package com.obbelia.frittenfax.phone

/** Warum ein Anruf endete; [PhoneTexts.reason] macht daraus den Text. */
enum class EndReason {
    HANGUP, REMOTE_HANGUP, BUSY, NO_ANSWER, REJECTED, BAD_NUMBER, UNREACHABLE, NO_BOX, AUTH,
    NO_SERVER, NO_CODEC, NO_MIC, NOT_LOCAL, TLS, NO_ENCRYPTION, ERROR,
}
