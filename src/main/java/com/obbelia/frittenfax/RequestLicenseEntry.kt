package com.obbelia.frittenfax

import com.obbelia.frittenfax.ui.LicenseInput

/** Asks [LicenseInput] to request a license entry. */
class RequestLicenseEntry(private val licenseInput: LicenseInput) : () -> Unit {
    /**
     * As a () -> Unit, it fits any plain no-argument callback slot.
     */
    override fun invoke() = licenseInput.requestEntry()
}
