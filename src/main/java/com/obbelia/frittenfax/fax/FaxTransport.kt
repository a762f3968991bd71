package com.obbelia.frittenfax.fax

/** Sendeweg für Faxe: über die FRITZ!Box (CAPI) oder über ein eigenes SIP-Konto. */
enum class FaxTransport { CAPI, SIP }
