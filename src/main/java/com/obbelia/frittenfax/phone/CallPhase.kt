package com.obbelia.frittenfax.phone

/** Die Phasen eines Anrufs, vom Verbindungsaufbau bis zum Ende. */
enum class CallPhase { CONNECTING, DIALING, RINGING, ACTIVE, ENDED }
