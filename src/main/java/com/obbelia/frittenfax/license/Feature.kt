package com.obbelia.frittenfax.license

/**
 * Die feste Feature-Liste und ihre Mindest-Editionen.
 *
 * [min] = kleinste Edition, die das Feature enthält. [legacy] = Kennzeichen für Features mit
 * Sonderbehandlung als Altbestand.
 */
enum class Feature(val id: String, val min: Edition, val legacy: Boolean = false) {
    // Free
    SENDEN("senden", Edition.FREE),
    DOKUMENTE("dokumente", Edition.FREE),
    DECKBLATT("deckblatt", Edition.FREE),
    ADRESSBUCH("adressbuch", Edition.FREE),
    BERICHT("bericht", Edition.FREE),
    FAXBOX("faxbox", Edition.FREE),
    BOX("box", Edition.FREE),
    TELEFON("telefon", Edition.FREE),
    APP_KOMFORT("app_komfort", Edition.FREE),

    // Pro
    EMPFANG("empfang", Edition.PRO, legacy = true),
    EMPFANG_EXTRAS("empfang_extras", Edition.PRO, legacy = true),
    KOMFORT("komfort", Edition.PRO, legacy = true),
    PROFILE("profile", Edition.PRO, legacy = true),
    WERBEFREI("werbefrei", Edition.PRO),
    BEGLEITER("begleiter", Edition.PRO),
    /**
     * Despite its place in the Pro group, this feature's minimum edition is FREE. Only min decides
     * the edition.
     */
    BEGLEITER_KOPPELN("begleiter_koppeln", Edition.FREE),

    // Business
    POSTFAECHER("postfaecher", Edition.BUSINESS),
    VERWALTUNG("verwaltung", Edition.BUSINESS);

    companion object {
        /**
         * Unknown ids return null. If ids repeated, the first declared entry would win.
         */
        fun byId(id: String): Feature? = entries.firstOrNull { it.id == id }
    }
}
