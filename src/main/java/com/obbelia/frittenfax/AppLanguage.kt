package com.obbelia.frittenfax

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Sprache der App, unabhängig von der Systemsprache wählbar. Gespeichert wird nur der Code; ohne
 * Wahl gilt die Systemsprache, wenn die App sie hat, sonst Deutsch (die Grundtexte).
 */
object AppLanguage {
    /** Die Sprachen, für die es Texte gibt, in der Reihenfolge des Menüs. */
    val ALL = listOf("de", "en")

    private const val PREFS = "app_language"
    private const val KEY = "code"

    /** The chosen code, else the system's language when the app has it, else German. */
    fun effective(context: Context): String {
        val saved = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        if (saved != null && saved in ALL) return saved
        val system = Locale.getDefault().language
        return if (system in ALL) system else ALL.first()
    }

    /** The language's own name, for the menu. */
    @StringRes
    fun nameRes(code: String): Int = when (code) {
        "en" -> R.string.lang_name_en
        else -> R.string.lang_name_de
    }

    /** Saves [code] and applies it at once: app, notification channels, and the open screen. */
    fun set(context: Context, code: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, code).commit()
        applyToApplication(context.applicationContext)
        runCatching { updateChannels(context.applicationContext) }
        // The activity is built again with the new configuration, so every text follows.
        (context as? Activity)?.recreate()
    }

    /** Puts the app language into [context]'s resources (the application's and, if different, the activity's). */
    @Suppress("DEPRECATION")
    fun applyToApplication(context: Context) {
        val locale = Locale.forLanguageTag(effective(context))
        Locale.setDefault(locale)
        val targets = listOf(context.applicationContext.resources, context.resources).distinct()
        for (res in targets) {
            val config = Configuration(res.configuration)
            config.setLocales(LocaleList(locale))
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
