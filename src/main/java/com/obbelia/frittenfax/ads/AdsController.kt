package com.obbelia.frittenfax.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Ob Anzeigen geladen werden dürfen; Banner-Flächen gibt es nur dann. */
object AdsController {
    /** Diese Ausgabe fragt keine Einwilligung ab, die Anzeigenbibliothek lädt nichts nach. */
    private val _canLoadAds = MutableStateFlow(true)

    val canLoadAds: StateFlow<Boolean>
        get() = _canLoadAds.asStateFlow()
}
