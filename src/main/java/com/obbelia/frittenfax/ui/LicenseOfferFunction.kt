package com.obbelia.frittenfax.ui

/** Adapterfunktion: delegiert mit einem Aufruf direkt an [LicenseInput.offer]. */
private class LicenseOfferFunction(
    private val receiver: LicenseInput
) : (String) -> Unit {
    /**
     * Compiles only while offer returns Unit, matching the (String) -> Unit type.
     */
    override fun invoke(p1: String) = receiver.offer(p1)
}
