package com.obbelia.frittenfax.security

import android.content.Context
import android.content.RestrictionsManager
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

private val Context.lockStore by preferencesDataStore(name = "app_lock")

/**
 * App-Sperre: gespeicherte Einstellungen und der Sperrzustand des Prozesses. Gesperrt wird beim
 * Start und wenn die App länger als die eingestellte Zeit im Hintergrund war.
 */
object AppLock {
    private val ENABLED = booleanPreferencesKey("enabled")
    private val TIMEOUT = intPreferencesKey("timeout_minutes")
    private val HIDE_RECENTS = booleanPreferencesKey("hide_recents")
    private val HIDE_SENDER = booleanPreferencesKey("hide_sender")

    /** Managed installs set this restriction to switch the lock on for good. */
    private const val FORCED_KEY = "app_lock"

    /**
     * Fingerabdruck/Gesicht oder die Displaysperre. Below API 30 the prompt can't combine a strong
     * biometric with the device credential, so the weak class is taken there.
     */
    val authenticators: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        else BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    /** Last settings read; the start value for screens until the flow emits. */
    @Volatile
    var settingsNow: AppLockSettings = AppLockSettings()
        private set

    private val _locked = MutableStateFlow(false)
    /** True while the lock screen must cover the app. */
    val locked: StateFlow<Boolean> = _locked

    private var started = false
    private var inBackground = false
    private var backgroundSince = 0L
    private var returning = false

    fun settings(context: Context): Flow<AppLockSettings> {
        val forced = forced(context)
        return context.applicationContext.lockStore.data.map { p ->
            AppLockSettings(
                enabled = forced || (p[ENABLED] ?: false),
                timeoutMinutes = p[TIMEOUT] ?: 0,
                hideRecents = p[HIDE_RECENTS] ?: false,
                hideSender = p[HIDE_SENDER] ?: false,
            )
        }.onEach { settingsNow = it }
    }

    suspend fun load(context: Context): AppLockSettings = settings(context).first()

    suspend fun save(context: Context, s: AppLockSettings) {
        context.applicationContext.lockStore.edit { p ->
            p[ENABLED] = s.enabled
            p[TIMEOUT] = s.timeoutMinutes
            p[HIDE_RECENTS] = s.hideRecents
            p[HIDE_SENDER] = s.hideSender
        }
        settingsNow = s
    }

    /** Logout: lock settings back to the defaults, nothing locked. */
    suspend fun reset(context: Context) {
        context.applicationContext.lockStore.edit { it.clear() }
        settingsNow = AppLockSettings()
        _locked.value = false
        started = false
    }

    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    /** The lock is set by the company (managed configuration) and can't be switched off. */
    fun forced(context: Context): Boolean {
        val rm = context.getSystemService(RestrictionsManager::class.java) ?: return false
        return runCatching { rm.applicationRestrictions.getBoolean(FORCED_KEY, false) }.getOrDefault(false)
    }

    /** The app leaves for a moment (system settings) and comes back: that return doesn't lock. */
    fun expectReturn() {
        returning = true
    }

    /** The activity went to the background (not for a configuration change). */
    fun onBackground() {
        inBackground = true
        backgroundSince = SystemClock.elapsedRealtime()
    }

    /** The activity comes to the foreground: lock at the start, or after the set time away. */
    fun onForeground(settings: AppLockSettings) {
        val first = !started
        started = true
        val back = inBackground
        inBackground = false
        val wasReturning = returning
        returning = false
        if (!settings.enabled) {
            _locked.value = false
            return
        }
        val away = SystemClock.elapsedRealtime() - backgroundSince
        if (first || (back && !wasReturning && away >= settings.timeoutMinutes * 60_000L)) {
            _locked.value = true
        }
    }

    /** The user proved who they are. */
    fun unlock() {
        _locked.value = false
    }
}
