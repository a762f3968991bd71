/*
 * Shows small edition badges on locked features and the modal sheet explaining what the Pro and
 * Business editions unlock. A badge reads the current edition state and draws nothing when the
 * feature is allowed. Otherwise, tapping it asks EditionSheetRequests to show the sheet for that
 * feature. EditionSheetHost collects the same request flow and renders the sheet while a feature
 * is requested, clearing the request on dismiss. The sheet lists the edition's reasons and a
 * code-entry button, plus a store purchase button for Pro. Because isWebVariant is true, the sheet
 * also links to the editions website.
 */
package com.obbelia.frittenfax.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.core.net.toUri
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.billing.Billing
import com.obbelia.frittenfax.billing.Entitlements
import com.obbelia.frittenfax.billing.PurchaseNotice
import com.obbelia.frittenfax.license.Edition
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature

/**
 * Opened in an external viewer by the sheet's website button.
 */
const val EDITIONS_URL = "https://editions.example/ausgaben/"

/** Diese Variante verweist für die Ausgaben auf die Website. */
val isWebVariant: Boolean
    get() = true

/**
 * Collects Editions.state as Compose State, so a caller recomposes whenever the edition changes;
 * each call starts its own collection in the calling composable.
 */
@Composable
fun editionState(): State<EditionState> = Editions.state.collectAsState()

/**
 * Kleine Marke ("Pro"/"Business") an einer gesperrten Funktion. Tippen fordert das Ausgaben-Sheet
 * an ([EditionSheetRequests]). Erlaubte Funktionen zeichnen nichts.
 */
@Composable
fun FeatureHint(feature: Feature, modifier: Modifier = Modifier) {
    // Reading value here subscribes this badge, so it disappears on the next recomposition once
    // the state allows the feature.
    val state = editionState().value
    if (state.allows(feature)) return
    // Only a feature whose minimum is BUSINESS gets the Business label and description; any other
    // minimum is shown as Pro.
    val business = feature.min == Edition.BUSINESS
    val label = stringResource(if (business) R.string.feature_business else R.string.feature_pro)
    val description = stringResource(
        if (business) R.string.feature_business_a11y else R.string.feature_pro_a11y,
    )
    // Modifier order matters: clip precedes background so the pill is rounded, and padding comes
    // last so the background and the tappable area include the space around the text.
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.Medium,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .clickable { EditionSheetRequests.show(feature) }
            .semantics {
                // Screen readers announce the longer description instead of the short visible
                // label, and the Button role marks the badge as tappable.
                contentDescription = description
                role = Role.Button
            }
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Eine Zeile mit Text links und [FeatureHint] rechts.
 */
@Composable
fun LockedLine(text: String, feature: Feature, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f gives the text all width left over after the badge, so long text wraps instead
        // of pushing the badge out.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        FeatureHint(feature)
    }
}

// -------------------------------------------------------- Das Ausgaben-Sheet

/** Funktionsliste je Ausgabe im Sheet. */
private val BUSINESS_REASONS = listOf(
    R.string.sheet_business_1,
    R.string.sheet_business_2,
    R.string.sheet_business_3,
)

/**
 * Rendered in list order, so sheet_pro_6 appears as the third bullet.
 */
private val PRO_REASONS = listOf(
    R.string.sheet_pro_1,
    R.string.sheet_pro_2,
    R.string.sheet_pro_6,
    R.string.sheet_pro_3,
    R.string.sheet_pro_4,
    R.string.sheet_pro_5,
)

/**
 * Zeigt das modale Ausgaben-Sheet, solange [EditionSheetRequests] eine Funktion anfordert.
 * Der Code-Eintrag schließt das Sheet und ruft [onEnterKey].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditionSheetHost(onEnterKey: () -> Unit) {
    val requested by EditionSheetRequests.request.collectAsState()
    // A null request means no sheet; returning early removes the ModalBottomSheet from
    // composition.
    val feature = requested ?: return
    // Swiping down or tapping outside calls dismiss, which clears the request so the next
    // recomposition drops the sheet.
    ModalBottomSheet(onDismissRequest = EditionSheetRequests::dismiss) {
        // The code entry dismisses first and then calls the caller's callback, so the sheet is
        // already closing when code entry starts.
        EditionSheetContent(
            business = feature.min == Edition.BUSINESS,
            onEnterKey = {
                EditionSheetRequests.dismiss()
                onEnterKey()
            },
            modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
        )
    }
}

@Composable
fun EditionSheetContent(business: Boolean, onEnterKey: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val name = stringResource(
            if (business) R.string.edition_name_business else R.string.edition_name_pro,
        )
        Text(
            text = name,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // Each resource becomes one bullet line, giving three bullets for Business and six for
        // Pro.
        for (reason in if (business) BUSINESS_REASONS else PRO_REASONS) {
            Text(
                text = "•  ${stringResource(reason)}",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // isWebVariant is always true here, so the store hint is never shown and the website
        // button below always is.
        if (!isWebVariant) {
            Text(
                text = stringResource(R.string.edition_store_hint),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Button(onClick = onEnterKey, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.code_button_enter))
        }
        // Kauf im Store gibt es nur für Pro.
        if (!business) StorePurchasePro(Modifier.fillMaxWidth())
        if (isWebVariant) {
            TextButton(
                onClick = {
                    // Ohne passende App bleibt der Klick ohne Wirkung.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not
                        // an Activity; runCatching swallows the exception thrown when no app can
                        // open the URL.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, EDITIONS_URL.toUri())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(stringResource(R.string.edition_website_button)) }
        }
    }
}

/**
 * Kauf-Button für Pro im Store. Nur sichtbar, wenn das Produkt verfügbar ist und noch keine
 * bezahlte Ausgabe besteht.
 */
@Composable
fun StorePurchasePro(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps the single Billing.get result across recompositions instead of looking it up
    // on each one.
    val billing: Entitlements = remember { Billing.get(context) }
    if (!billing.proAvailable) return
    // Any paid edition other than FREE hides the button, so an owner of Pro or Business is not
    // offered Pro again.
    if (editionState().value.paidEdition != Edition.FREE) return
    val price by billing.proPrice.collectAsState()
    val notice by billing.notice.collectAsState()
    // findActivity can yield null; the click then does nothing because purchasePro needs an
    // activity.
    val activity = context.findActivity()
    // Ohne Preis oder während eines ausstehenden Kaufs ist der Button gesperrt.
    val busy = price == null || notice == PurchaseNotice.PENDING
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedButton(
            onClick = { activity?.let { billing.purchasePro(it) } },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { role = Role.Button },
        ) {
            // While price is null the button shows the loading text and is disabled via busy; once
            // a price arrives it is formatted into the label.
            Text(price?.let { stringResource(R.string.sheet_buy_pro, it) }
                ?: stringResource(R.string.sheet_buy_pro_loading))
        }
        Text(
            text = stringResource(R.string.sheet_buy_pro_note),
            style = MaterialTheme.typography.bodySmall,
        )
        // A pending purchase and a failed purchase each add their own status line below the note;
        // NONE adds nothing.
        when (notice) {
            PurchaseNotice.PENDING -> Text(
                text = stringResource(R.string.adfree_pending),
                style = MaterialTheme.typography.bodySmall,
            )
            PurchaseNotice.FAILED -> Text(
                text = stringResource(R.string.adfree_failed),
                style = MaterialTheme.typography.bodySmall,
            )
            PurchaseNotice.NONE -> Unit
        }
    }
}
