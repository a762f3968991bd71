package com.obbelia.frittenfax

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.ads.AdView
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.security.AppLock
import com.obbelia.frittenfax.security.AppLockSettings
import com.obbelia.frittenfax.ui.BannerCache
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The start: which screen shows, the language switch, the app lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun clean() = runBlocking {
        // The manifest's start-up provider that sets up WorkManager doesn't run under the host.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        CredentialStore(context).clear()
        AppLock.reset(context)
        AppLanguage.set(context, "de")
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun loggedIn() = runBlocking {
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The credentials and the lock load off the main thread; the first screen follows. */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withCredentials_startsAtHome() {
        loggedIn()
        start()
        waitFor("Fax senden")
    }

    @Test
    fun adBanner_showsItsPlaceholderOnHome_andGoesWhereTheEditionIsAdFree() {
        loggedIn()
        start()
        waitFor("Fax senden")
        compose.waitUntil(10_000) { adShown() }
        // Ad-free as the store's purchase makes it (tests only).
        Editions.override(Editions.compute(LicenseInfo(), false, true, false, false, LocalDate.now()))
        try {
            compose.waitUntil(10_000) { !adShown() }
        } finally {
            Editions.override(EditionState())
        }
    }

    @Test
    fun adBanner_aWidthChangeWithTheActivityKeptShowsTheNewBanner() {
        loggedIn()
        start()
        waitFor("Fax senden")
        compose.waitUntil(10_000) { adShown() }
        val first = BannerCache.view
        scenario!!.onActivity { it.window.setLayout(240, ViewGroup.LayoutParams.MATCH_PARENT) }
        compose.waitUntil(10_000) { adShown() && BannerCache.view !== first }
    }

    /** Whether the banner's current view (the ads stand-in's placeholder) is on screen with its height. */
    private fun adShown(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        var shown = false
        scenario!!.onActivity { a ->
            fun find(v: View): View? = v as? AdView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            shown = find(a.window.decorView)?.let { it === BannerCache.view && it.isAttachedToWindow && it.height > 0 } == true
        }
        return shown
    }

    @Test
    fun languageSwitch_changesTheTexts() {
        loggedIn()
        start()
        waitFor("Einstellungen")
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithContentDescription("Sprache: Deutsch").performClick()
        compose.onNodeWithText("English", substring = true).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("Einstellungen").assertDoesNotExist()
    }

    @Test
    fun logout_forgetsTheCredentials_andShowsTheSetup() {
        loggedIn()
        start()
        waitFor("Einstellungen")
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Abmelden").performScrollTo().performClick()
        compose.onNodeWithText("OK").performClick()
        waitFor("FRITZ!Box verbinden")
        assertNull(runBlocking { CredentialStore(context).load() })
    }

    @Test
    fun lock_showsAtStart_andOpensThroughThePrompt() {
        loggedIn()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(AppLock.authenticators)
        }
        runBlocking { AppLock.save(context, AppLockSettings(enabled = true)) }
        start()
        waitFor("Entsperren")
        compose.onNodeWithText("Fax senden").assertDoesNotExist()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Fax senden").assertExists()
    }
}
