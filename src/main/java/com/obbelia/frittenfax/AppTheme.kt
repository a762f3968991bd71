package com.obbelia.frittenfax

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Hell/dunkel der App. Es gibt keine eigene Wahl: die App folgt dem System, auch in den Fenstern,
 * die nicht aus Compose kommen (Dialoge der Bibliotheken, Biometrie-Abfrage).
 */
object AppTheme {
    @Suppress("UNUSED_PARAMETER")
    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
