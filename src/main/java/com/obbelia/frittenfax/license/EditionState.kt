package com.obbelia.frittenfax.license

/** Der aktuelle Stand der Edition, berechnet von [Editions.compute]. */
data class EditionState(
    val edition: Edition = Edition.FREE,
    val license: LicenseInfo = LicenseInfo(),
    val legacy: Boolean = false,
    val storeAdFree: Boolean = false,
    val storePro: Boolean = false,
    val demo: Boolean = false,
    val trialEndsInDays: Int? = null,
    val ready: Boolean = false,
    val managedLicense: Boolean = false,
) {
    /** Bezahlte Edition: gültiger Schlüssel außer Testlizenz, oder Pro aus dem Store; nie die Demo. */
    val paidEdition: Edition
        get() = maxOf(
            if (license.valid && !license.isTrial) license.edition else Edition.FREE,
            if (storePro) Edition.PRO else Edition.FREE,
            compareBy { it.rank },
        )

    /** Bestandsnutzer aus 1.4.x ohne bezahlte Edition. */
    val isLegacyFree: Boolean
        get() = legacy && paidEdition == Edition.FREE

    /** Werbefrei gekauft oder durch die Edition. */
    val isAdFree: Boolean
        get() = storeAdFree || allows(Feature.WERBEFREI)

    /** Die Edition reicht für das Feature, oder es ist ein Altbestand-Feature eines Bestandsnutzers. */
    fun allows(f: Feature): Boolean = edition.rank >= f.min.rank || (legacy && f.legacy)
}
