package com.obbelia.frittenfax.mail

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Live-Zustand des Postausgangs für die Oberfläche: Änderungszähler und Sendefortschritt je Auftrag. */
object MailLive {
    val version = MutableStateFlow(0L)
    val progress = MutableStateFlow<Map<String, Float>>(emptyMap())

    fun changed() = version.update { it + 1 }
}
