package com.obbelia.frittenfax

/** Die Bildschirme der App; [HOME] ist der Start. Setup zeigt sich ohne Zugangsdaten von selbst. */
enum class Screen { HOME, INBOX, SEND, LOG, CALLS, RECIPIENTS, SETTINGS, LICENSES, PHONE, MAIL_OUTBOX }
