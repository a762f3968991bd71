/*
 * Hosts SipOnlySetup and then SipFaxSection in plain ComponentActivity instances, against a local
 * SIP endpoint built from a map of user to password. The first submit uses a wrong password and
 * must end in an error while storing nothing. The second submit, with the right password, must
 * report success, pass AccountMode.sipOnlyCredentials() to the connect callback and store the
 * transport and password in SipFaxSettings. The second activity then reads that stored account, so
 * the two parts must run in this order within one test.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.sip.SipStandIn

/** Setup without a box against the SIP stand-in, then the registration check of the SIP fax section. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SipSetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Knows only this user and password, so the wrong password in the first submit must fail
     * registration.
     */
    private val sip = SipStandIn(mapOf("0301111" to "geheim"))

    /**
     * Closes the endpoint's port and clears the SIP fax settings that the successful setup stored.
     */
    @After fun stop() {
        sip.close()
        runBlocking { SipFaxSettings(context).clear() }
    }

    /**
     * substring = true lets a prefix or the fixed start of a format string be found inside a
     * longer message.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sipOnlySetupSavesOnlyARegisteredAccount_sectionChecksIt() {
        val settings = SipFaxSettings(context)
        var connected: FritzCredentials? = null
        // The test hosts the composable with its own busy and result state, so the setup's error
        // or success text appears in the Text below, where the test can wait for it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            var busy by remember { mutableStateOf(false) }
            var result by remember { mutableStateOf<String?>(null) }
            Column {
                SipOnlySetup(busy, { busy = it }, { result = it }, { connected = it })
                result?.let { Text(it) }
            }
        }
        compose.onNodeWithText(context.getString(R.string.setup_sip_only_toggle)).performClick()
        // Host and port go into one field, which points the setup at the local endpoint.
        compose.onNodeWithText(context.getString(R.string.setup_sip_server)).performTextInput("127.0.0.1:${sip.port}")
        compose.onNodeWithText(context.getString(R.string.setup_sip_user)).performTextInput("0301111")
        compose.onNodeWithText(context.getString(R.string.setup_sip_password)).performTextInput("falsch")
        compose.onNodeWithText(context.getString(R.string.setup_sip_only_submit)).performClick()
        // error_prefix formatted with an empty argument leaves only the prefix, which substring
        // matching finds at the start of the real error message.
        waitFor(context.getString(R.string.error_prefix, ""))
        assertEquals(null, connected)
        // An empty server shows that the failed registration stored nothing.
        assertEquals("", runBlocking { settings.load().server })

        // Replaces the wrong password; performTextInput would append to it instead.
        compose.onNodeWithText(context.getString(R.string.setup_sip_password)).performTextReplacement("geheim")
        compose.onNodeWithText(context.getString(R.string.setup_sip_only_submit)).performClick()
        waitFor(context.getString(R.string.setup_success))
        assertEquals(AccountMode.sipOnlyCredentials(), connected)
        assertEquals(FaxTransport.SIP, runBlocking { settings.transport() })
        assertEquals("geheim", runBlocking { settings.password() })

        // The section shows the saved account; its check registers with the stored password.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) { SipFaxSection() }
        }
        waitFor(context.getString(R.string.sipfax_check))
        compose.onNodeWithText(context.getString(R.string.sipfax_check)).performScrollTo().performClick()
        // Only the part of sipfax_check_nat before its first % placeholder is awaited, since the
        // rest is filled in at run time; the text 200 must then appear somewhere on the screen.
        waitFor(context.getString(R.string.sipfax_check_nat).substringBefore("%"))
        compose.onNodeWithText("200", substring = true).assertExists()
    }
}
