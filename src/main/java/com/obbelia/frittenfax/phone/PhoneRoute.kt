package com.obbelia.frittenfax.phone

/** Der Weg eines Anrufs: über die FRITZ!Box (als IP-Telefon), über den SIP-Anbieter oder im Demo. */
enum class PhoneRoute { BOX, SIP, DEMO }
