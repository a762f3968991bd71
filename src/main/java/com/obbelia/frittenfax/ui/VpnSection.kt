/*
 * Compose UI for the router VPN: a card with status and controls, a fallback for when the router
 * is unreachable, and a shared status row. Each composable that needs the status reads
 * RouterVpn.status through collectAsState, so it recomposes whenever that flow emits a new value.
 * VpnCard and VpnUnreachableHelp pass the current Context to RouterVpn's open and install calls.
 * VpnCard and VpnUnreachableHelp both build on VpnStatusLine or the same open action.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.faxColors
import com.obbelia.frittenfax.work.RouterVpn

/** Card: router-VPN detection + status + controls + in-app how-to. */
@Composable
fun VpnCard(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val status by RouterVpn.status.collectAsState()
    // The install check reruns only when status changes or the card first enters composition, so
    // the button can lag until the next status emission.
    val installed = remember(status) { RouterVpn.installed(ctx) }
    // rememberSaveable keeps the how-to open or closed across configuration changes such as
    // rotation.
    var showHowTo by rememberSaveable { mutableStateOf(false) }

    FaxCard(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VpnStatusLine(status.running)
            Text(
                stringResource(
                    if (installed) R.string.vpn_app_hint else R.string.vpn_app_missing),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface)
            // Exactly one primary button is shown: Open when installed is true, Install otherwise.
            if (installed) {
                Button(onClick = { RouterVpn.open(ctx) },
                    modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.vpn_open)) }
            } else {
                Button(onClick = { RouterVpn.install(ctx) },
                    modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.vpn_install)) }
            }
            // The label names the action the next tap performs, so it reads "hide" while the
            // how-to is showing.
            OutlinedButton(onClick = { showHowTo = !showHowTo },
                modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(
                    if (showHowTo) R.string.vpn_howto_hide else R.string.vpn_howto_show))
            }
            if (showHowTo) {
                Text(stringResource(R.string.vpn_howto),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Shown when the router is unreachable: if the router VPN is running, shows the
 * given hint text; otherwise offers a button that opens the VPN app.
 */
@Composable
fun VpnUnreachableHelp(
    whenRunning: Int,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    onOpen: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val status by RouterVpn.status.collectAsState()
    // whenRunning is a string resource id; with center = true the hint text is centered, otherwise
    // start-aligned.
    if (status.running) {
        Text(stringResource(whenRunning), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = if (center) TextAlign.Center else TextAlign.Start,
            modifier = modifier)
    } else {
        // onOpen runs before RouterVpn.open, so the caller can react first, for example to close
        // its own UI.
        TextButton(onClick = { onOpen(); RouterVpn.open(ctx) }, modifier = modifier) {
            Text(stringResource(R.string.vpn_open))
        }
    }
}

/**
 * Draws a 10 dp dot next to an active or inactive label; VpnCard uses it for its status row.
 */
@Composable
fun VpnStatusLine(running: Boolean) {
    // The dot uses the theme's success color while running and the outline color otherwise.
    val color = if (running) MaterialTheme.faxColors.success else MaterialTheme.colorScheme.outline
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color)
        )
        // The gap is as wide as the dot, which keeps the label spacing even.
        Spacer(Modifier.width(10.dp))
        Text(
            stringResource(if (running) R.string.vpn_active else R.string.vpn_inactive),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
