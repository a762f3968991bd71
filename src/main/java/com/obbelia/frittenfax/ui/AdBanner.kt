package com.obbelia.frittenfax.ui

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.AdsController
import com.obbelia.frittenfax.billing.Billing

/**
 * Adaptives Banner (reagiert auf Breitenänderungen, z. B. Rotation).
 * Wird nur gezeigt, wenn die Edition Werbung hat und Anzeigen geladen
 * werden dürfen; schlägt das Laden fehl, wird kein Slot gerendert.
 */
@Composable
fun AdBanner(onRemoveAds: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val billing = Billing.get(context)
    val entitlements by editionState()
    val isAdFree = entitlements.isAdFree
    // Solange Anzeigen nicht geladen werden dürfen, kein Slot.
    val canLoadAds by AdsController.canLoadAds.collectAsState()
    // Bezahlte Editionen haben keine Werbeflächen.
    if (isAdFree) { BannerCache.clear(); return }
    if (!canLoadAds) return

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Truncated to whole dp: for example, 411.7 dp becomes 411. Every change of this number
        // re-keys the remembered state and view below.
        val widthDp = maxWidth.value.toInt()
        val adContext = LocalContext.current
        // Wiederverwenden, solange dieselbe Activity dieselbe Breite nutzt;
        // sonst eine neue, frische AdView erzeugen.
        val reuse = BannerCache.view != null &&
            BannerCache.owner === adContext &&
            BannerCache.widthDp == widthDp
        // A different Activity (compared by identity) or a different width invalidates the cached
        // view, so the next steps build and load a new one.
        if (!reuse) BannerCache.clear()
        // A reused view is not loaded again, so its last known loaded or failed state is restored
        // from the cache. Otherwise the slot would stay at zero height until a callback that never
        // comes.
        val loaded = remember(widthDp) { mutableStateOf(reuse && BannerCache.loaded) }
        val failed = remember(widthDp) { mutableStateOf(reuse && BannerCache.failed) }
        val adSize = remember(widthDp) {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(adContext, widthDp)
        }
        val adView = remember(widthDp) {
            val listener = object : AdListener() {
                override fun onAdLoaded() { BannerCache.loaded = true; loaded.value = true }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w("AdBanner", "Banner nicht geladen: Code ${error.code}")
                    BannerCache.failed = true; BannerCache.loaded = false
                    failed.value = true; loaded.value = false
                }
            }
            val cached = BannerCache.view
            // Only the listener is swapped, so the callbacks write to this composition's state
            // objects rather than those of the previous composition.
            if (reuse && cached != null) {
                // Gecachte AdView wiederverwenden; nur den Listener neu setzen.
                cached.apply { this.adListener = listener }
            } else {
                // Instanz im Cache merken, bevor geladen wird.
                AdView(adContext).apply {
                    setAdSize(adSize)
                    adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                    this.adListener = listener
                    // Owner and width are recorded together with the view because the reuse check
                    // compares all three.
                    BannerCache.view = this; BannerCache.owner = adContext
                    BannerCache.widthDp = widthDp
                    loadAd(AdRequest.Builder().build())
                }
            }
        }
        // Pause/Resume der AdView an den Lebenszyklus koppeln, solange das
        // Banner komponiert ist.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Keyed on the view, so the observer is re-registered when a new view replaces it and
        // removed when the banner leaves the composition.
        DisposableEffect(adView, lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> adView.resume()
                    Lifecycle.Event.ON_PAUSE -> adView.pause()
                    else -> {}
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        // Fehlgeschlagenes Laden: Slot nicht rendern.
        if (failed.value) return@BoxWithConstraints
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (loaded.value) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The view is attached at zero height so it can load without taking space before the
            // first ad arrives. Keyed on the view, so a new view (new width) replaces the old one.
            key(adView) {
                AndroidView(
                    factory = { adView },
                    modifier = Modifier.fillMaxWidth().height(
                        if (loaded.value) adSize.height.dp else 0.dp,
                    ),
                )
            }
            if (loaded.value) {
                // The link is hidden only when billing is unavailable and this is not the web
                // variant.
                if (!billing.available && !isWebVariant) {
                    // Ohne Kaufoption (außer in der Web-Variante) kein Link,
                    // nur etwas Abstand.
                    Spacer(Modifier.height(6.dp))
                } else {
                    // Schlichter Textlink zum Entfernen der Werbung.
                    Text(
                        text = stringResource(R.string.adfree_remove),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable(onClick = onRemoveAds)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}
