package com.obbelia.frittenfax

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app under Robolectric (the app's host here), prints what the screen
 * shows and saves a screenshot. Run through the README's start command; the test suite leaves it
 * out (its name matches none of surefire's test patterns). The app runs with the manifest's
 * application, [FrittenFaxApp].
 *
 * System properties: `start.host`/`start.user`/`start.password` save credentials first (else the
 * setup shows); `start.action` and `start.extras` (`key=value,key=value`) make the start intent;
 * `start.language` (de|en); `start.png` the screenshot file (default target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("start.language")?.let { AppLanguage.set(context, it) }
        val host = System.getProperty("start.host")
        runBlocking {
            if (host != null) {
                CredentialStore(context).save(
                    FritzCredentials(
                        host,
                        System.getProperty("start.user").orEmpty(),
                        System.getProperty("start.password").orEmpty(),
                    ),
                )
            } else {
                CredentialStore(context).clear()
            }
        }
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("start.action")?.let { intent.action = it }
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            println("---- screen (semantics tree) ----")
            println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
            val png = File(System.getProperty("start.png") ?: "target/start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.absoluteFile.parentFile?.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screenshot: ${png.absolutePath} ----")
        }
    }
}
