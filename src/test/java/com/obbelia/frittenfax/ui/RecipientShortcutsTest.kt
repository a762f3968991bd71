/*
 * Takes stored recipients through the recipient screen to launcher shortcuts and a CSV round trip.
 * Two recipients are put into RecipientStore as used, starred one at a time in the recent list,
 * and then expected as the two dynamic shortcuts. The same favourites are exported to a file,
 * unstarred directly in the store and imported back from that file. answer delivers the document
 * picker's result to the activity-for-result that the preceding tap started, so it has to follow
 * each tap that opens the picker.
 */
package com.obbelia.frittenfax.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Two recipients starred in the recipient screen become the launcher's two favourite shortcuts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecipientShortcutsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun starredRecipientsBecomeShortcuts_andGoOutAsCsvAndBackIn() {
        runBlocking {
            // With saved credentials, the app's start reaches the screen showing "Fax senden",
            // which the wait below looks for.
            CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
            AppLanguage.set(context, "de")
        }
        RecipientStore(context).update {
            // markUsed takes a number, a name and a use time. The two recipients differ in all
            // three.
            it.markUsed("0301111", "Anna", 1_000)
            it.markUsed("0302222", "Bernd", 2_000)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Fax senden").fetchSemanticsNodes().isNotEmpty() }
        // substring = true matches the entry whose text begins with or contains this phrase.
        compose.onNodeWithText("Favoriten, zuletzt genutzt", substring = true).performClick()
        compose.onNodeWithText("Zuletzt").performClick()
        // One star at a time: the list reloads after each, and the next one is then first.
        for (left in listOf(1, 0)) {
            // Index 0 is always the first row still offering a star, because each starred row
            // drops out of the matches.
            compose.onAllNodesWithContentDescription("Zu Favoriten hinzufügen")[0].performClick()
            // left is the count of unstarred rows expected after this tap: 1 after the first, 0
            // after the second.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Zu Favoriten hinzufügen").fetchSemanticsNodes().size == left }
        }
        // Shortcuts are published after the starring, so the count is polled rather than read
        // once.
        compose.waitUntil(10_000) { ShortcutManagerCompat.getDynamicShortcuts(context).size == 2 }
        assertEquals(setOf("Fax an Anna", "Fax an Bernd"), ShortcutManagerCompat.getDynamicShortcuts(context).map { it.shortLabel.toString() }.toSet())

        // The favourites exported to a file the system's picker names, unstarred, then imported from it.
        val csv = File(context.cacheDir, "favoriten.csv")
        // nextStartedActivityForResult takes the request that the last tap started. Answering with
        // RESULT_OK and the file's uri returns the picker's choice to it.
        fun answer(uri: Uri) = scenario.onActivity { a ->
            val shadow = shadowOf(a)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Exact match, which leaves out the longer "Favoriten, zuletzt genutzt" text.
        compose.onNodeWithText("Favoriten").performClick()
        compose.onNodeWithText("Exportieren").performClick()
        answer(Uri.fromFile(csv))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Favoriten exportiert.").fetchSemanticsNodes().isNotEmpty() }
        // Anna's name and Bernd's number in the file show that both rows were written.
        assertTrue(csv.readText().let { "Anna" in it && "0302222" in it })
        // The favourites are removed in the store directly, not on the screen, so the import has
        // two entries to bring back.
        RecipientStore(context).update { b -> b.toggleFavorite("0301111"); b.toggleFavorite("0302222") }
        assertTrue(RecipientStore(context).load().favorites().isEmpty())
        compose.onNodeWithText("Importieren").performClick()
        answer(Uri.fromFile(csv))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Favoriten importiert: 2").fetchSemanticsNodes().isNotEmpty() }
        // Both names are favourites again after the import.
        assertEquals(setOf("Anna", "Bernd"), RecipientStore(context).load().favorites().map { it.name }.toSet())
    }
}
