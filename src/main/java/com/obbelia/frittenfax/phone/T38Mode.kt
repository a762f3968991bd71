package com.obbelia.frittenfax.phone

/** Umgang mit T.38: nie, auf Wunsch der Gegenstelle, oder selbst per Re-INVITE anfordern. */
enum class T38Mode { OFF, ACCEPT, REQUEST }
