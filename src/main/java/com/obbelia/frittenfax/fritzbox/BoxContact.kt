package com.obbelia.frittenfax.fritzbox

/** Eine Nummer aus dem Telefonbuch der Box; [type] wie die Box ihn nennt ("home", "fax_work", ...). */
data class BoxContact(
    val name: String,
    val number: String,
    val type: String,
    val isFax: Boolean,
)
