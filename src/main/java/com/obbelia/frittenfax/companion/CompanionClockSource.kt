package com.obbelia.frittenfax.companion

/** Wall-clock source used by [CompanionClient]. */
internal val clockSource: () -> Long = System::currentTimeMillis
