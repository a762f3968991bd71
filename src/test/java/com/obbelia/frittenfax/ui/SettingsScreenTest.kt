package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Settings screen's sections, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() = runBlocking {
        AppLanguage.set(context, "de")
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
        FaxSettings(context).clear()
    }

    @After fun stop() {
        scenario?.close()
        runBlocking { CredentialStore(context).clear() }
    }

    private fun openSettings() {
        if (scenario == null) scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Einstellungen")
        compose.onNodeWithText("Einstellungen").performClick()
    }

    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test fun diagnosticsReport_isPreviewedAndSharedWithItsContent() {
        runBlocking { FaxSettings(context).save(FaxSettingsData(identNumber = "0301234", ecmEnabled = false)) }
        openSettings()
        click("Diagnosebericht senden")
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Kennung: 0301234")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Per E-Mail senden").performClick()
        // The preview closes once the ZIP is written and the mail app asked for.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Per E-Mail senden")).fetchSemanticsNodes().isEmpty() }

        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        @Suppress("DEPRECATION")
        val zip = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val text = ZipInputStream(context.contentResolver.openInputStream(zip)!!).use {
            it.nextEntry
            it.readBytes().decodeToString()
        }
        val id = text.lineSequence().first().removePrefix("Support-ID: ")
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(id))
        assertTrue(text, "Kennung: 0301234" in text && "ECM: false" in text)
    }
}
