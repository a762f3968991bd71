package com.obbelia.frittenfax.ui

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obbelia.frittenfax.security.AppLock

/**
 * Shows the system prompt (biometric or the device's screen lock, see [AppLock.authenticators])
 * and calls [onSuccess] once it succeeds; cancelling or failing calls nothing. Where the device
 * has no method any more, nothing can be proved: the lock then lets the user in, as the settings
 * only allow turning it off in that state.
 */
fun authenticate(activity: FragmentActivity, title: String, onSuccess: () -> Unit) {
    if (!AppLock.canAuthenticate(activity)) {
        onSuccess()
        return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
        },
    )
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setAllowedAuthenticators(AppLock.authenticators)
            .build(),
    )
}
