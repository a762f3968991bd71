package com.obbelia.frittenfax.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences für all seine Einstellungen. */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "frittenfax")
