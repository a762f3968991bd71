package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.R

/** Die Quellen des Anrufe-Bildschirms, in der Reihenfolge des Auswahlmenüs. */
enum class CallsSource(val label: Int) {
    CALLS(R.string.calls_source_calls),
    BOX_CONTACTS(R.string.calls_source_box),
    PHONE(R.string.calls_source_phone),
}
