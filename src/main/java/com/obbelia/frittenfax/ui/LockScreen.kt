package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.security.AppLock

/**
 * Covers the app while [AppLock.locked]: the prompt opens by itself once, and the button opens it
 * again after a cancel.
 */
@Composable
fun LockScreen(modifier: Modifier = Modifier) {
    val activity = LocalContext.current as? FragmentActivity
    val title = stringResource(R.string.lock_switch)
    fun unlock() {
        activity?.let { authenticate(it, title) { AppLock.unlock() } }
    }
    LaunchedEffect(Unit) {
        // Without a method the lock would open at once; the button then stays the way in.
        if (activity != null && AppLock.canAuthenticate(activity)) unlock()
    }
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.lock_switch), style = MaterialTheme.typography.titleLarge)
            Button(onClick = { unlock() }) {
                Text(stringResource(R.string.lock_unlock))
            }
        }
    }
}
