package com.obbelia.frittenfax.companion

/** Erreichbarkeit des gekoppelten PCs, wie sie die letzte Prüfung ergab. */
enum class CompanionReach { CHECKING, UNREACHABLE, READY }
