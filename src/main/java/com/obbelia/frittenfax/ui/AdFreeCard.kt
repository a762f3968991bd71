/*
 * Builds the Compose cards that offer the ad-free purchase and a web promotion. AdFreeCard
 * collects the purchase state flows from Entitlements, resolves the hosting activity, and passes
 * plain values and callbacks to AdFreeCardContent. That composable draws either a thank-you line
 * or the full offer with buy and restore buttons and a status line. AdFreePromoCard and
 * WebPromoCard hold no state and only call the lambdas they are given.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.billing.Entitlements
import com.obbelia.frittenfax.billing.PurchaseNotice
import com.obbelia.frittenfax.ui.theme.BrandGradient

@Composable
fun AdFreeCard(entitlements: Entitlements, modifier: Modifier = Modifier) {
    // Ohne verfügbares Billing nur anzeigen, wenn bereits werbefrei
    if (!entitlements.available && !entitlements.isAdFree.collectAsState().value) return
    // Each flow is collected as Compose state, so the card recomposes whenever ownership, price or
    // notice changes. For example, once isAdFree turns true, the offer is replaced by the thanks
    // line.
    val adFree by entitlements.isAdFree.collectAsState()
    val price by entitlements.price.collectAsState()
    val notice by entitlements.notice.collectAsState()
    // The purchase call needs an Activity. If findActivity yields null, the onBuy lambda does
    // nothing and the tap is silently ignored.
    val activity = LocalContext.current.findActivity()
    // Only collected values and wrapped callbacks reach the content, so the drawing code never
    // touches Entitlements directly.
    AdFreeCardContent(
        adFree = adFree,
        price = price,
        notice = notice,
        onBuy = { activity?.let { entitlements.purchase(it) } },
        onRestore = { entitlements.restore() },
        modifier = modifier,
    )
}

/**
 * The adFree flag chooses between a single thanks text and the offer block; all other parameters
 * matter only in the offer branch.
 */
@Composable
fun AdFreeCardContent(
    adFree: Boolean,
    price: String?,
    notice: PurchaseNotice,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background, so the gradient is painted inside the rounded corners.
    // Padding comes last, so it insets the content but not the gradient.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(BrandGradient)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (adFree) {
            Text(
                text = stringResource(R.string.adfree_thanks),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        } else {
            Text(
                text = stringResource(R.string.adfree_title),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = stringResource(R.string.adfree_text),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
            )
            Spacer(Modifier.height(2.dp))
            // The button is disabled while the price is still unknown and while a purchase is
            // pending. With price "2,99 €" and notice FAILED it is enabled again, which allows
            // another attempt.
            Button(
                onClick = onBuy,
                enabled = price != null && notice != PurchaseNotice.PENDING,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF4B5587),
                    disabledContainerColor = Color.White.copy(alpha = 0.55f),
                    disabledContentColor = Color(0xFF4B5587).copy(alpha = 0.7f),
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        // A null price shows the loading label. Any other value is inserted into
                        // the adfree_buy format string.
                        price == null -> stringResource(R.string.adfree_price_loading)
                        else -> stringResource(R.string.adfree_buy, price)
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
            // Restore has no enabled condition, so it stays tappable even while a purchase is
            // pending or the price is missing.
            TextButton(
                onClick = onRestore,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.adfree_restore), color = Color.White)
            }
            // The when covers every notice value, so it must be extended if PurchaseNotice gains a
            // new entry. NONE adds no line at all.
            when (notice) {
                PurchaseNotice.PENDING -> Text(
                    text = stringResource(R.string.adfree_pending),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White,
                )
                PurchaseNotice.FAILED -> Text(
                    text = stringResource(R.string.adfree_failed),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White,
                )
                PurchaseNotice.NONE -> Unit
            }
        }
    }
}

/** Werbefreiheit-Angebot als eigene [FaxCard]. */
@Composable
fun AdFreePromoCard(
    price: String,
    onBuy: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike AdFreeCardContent, this card takes a non-null price and has no loading state, so
    // callers must have the price before showing it.
    FaxCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.adfree_promo_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The buy button has no enabled condition and no pending guard here; every tap
                // goes straight to onBuy.
                Button(onClick = onBuy) {
                    Text(stringResource(R.string.adfree_buy, price), fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onDismiss) {
                    Text(
                        stringResource(R.string.adfree_promo_dismiss),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/** Web-Promo als eigene [FaxCard]. */
@Composable
fun WebPromoCard(
    onMore: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FaxCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.web_promo_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(onClick = onMore) { Text(stringResource(R.string.web_promo_more)) }
                // The dismiss label reuses the ad-free promo string, so changing that resource
                // also changes this card.
                TextButton(onClick = onDismiss) {
                    Text(
                        stringResource(R.string.adfree_promo_dismiss),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}
