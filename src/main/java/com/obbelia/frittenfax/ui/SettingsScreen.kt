package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.billing.Billing
import com.obbelia.frittenfax.license.Feature

/**
 * Einstellungen: die Abschnitte der App untereinander, Sprache oben rechts, Abmelden am Ende
 * (mit Rückfrage).
 */
@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    onLogout: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenMailOutbox: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    val edition by editionState()
    Column(modifier = modifier.fillMaxSize()) {
        ScreenTopBar(stringResource(R.string.settings_title), onClose) {
            LanguageToggle(Modifier.padding(end = 8.dp))
        }
        CenteredContent {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                EditionSection()
                AdFreeCard(Billing.get(LocalContext.current))
                FaxSettingsSection()
                CoverProfilesSection()
                SenderProfilesSection()
                SipFaxSection()
                PhoneSettingsSection()
                CompanionSection()
                MailSettingsSection(editionState().value.allows(Feature.EMPFANG_EXTRAS), onOpenMailOutbox)
                SecuritySection()
                VpnCard()
                SupportSection(edition)
                WindowsSection()
                TextButton(onClick = onOpenLicenses) { Text(stringResource(R.string.about_title)) }
                OutlinedButton(
                    onClick = { confirmLogout = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.menu_logout)) }
            }
        }
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.logout_title)) },
            text = { Text(stringResource(R.string.logout_message)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    onLogout()
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
