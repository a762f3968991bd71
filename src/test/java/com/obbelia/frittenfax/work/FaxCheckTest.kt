/*
 * Drives FaxWorkScheduler's unique periodic work with WorkManager's test driver and a synchronous
 * executor, against a local box server whose fax folder is a temporary directory. The first run
 * only records the faxes already present. Each later run is forced with setAllConstraintsMet and
 * setPeriodDelayMet, and must notify new unseen faxes and due follow-ups, and, when mail
 * forwarding is on, queue new faxes in MailOutbox. awaitKnown holds each step until the check has
 * recorded the expected file in the fax_check preferences and the work is enqueued again.
 */
package com.obbelia.frittenfax.work

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxState
import com.obbelia.frittenfax.data.FollowUp
import com.obbelia.frittenfax.data.FollowUps
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.mail.MailConfig
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fritzbox.FritzBox
import java.io.File
import java.util.UUID
import java.net.InetAddress
import kotlin.random.Random

/** The periodic check through WorkManager's test driver, against the box stand-in's fax share. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaxCheckTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A random loopback address with every octet at least 1, so the address is never 127.0.0.1.
     */
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private lateinit var box: FritzBox
    private lateinit var faxbox: File
    /**
     * The id of the unique periodic work, which each test sets before awaitKnown reads its state.
     */
    private lateinit var id: UUID

    @Before fun start() {
        File(folder.root, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        faxbox = File(folder.root, "FRITZ/faxbox").apply { mkdirs() }
        // This fax is present before the first run, so it counts as known and never gets a
        // notification.
        File(faxbox, "16.12.26_09.00_Telefax.0301000.pdf").writeText("%PDF-1.4 old")
        box = FritzBox(folder.root, address).start()
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // SynchronousExecutor runs each forced check on the calling thread, inside the driver
        // call.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After fun stop() = box.close()

    @Test fun newUnseenFaxesAndDueFollowUpsAreNotifiedOnce() {
        runBlocking { CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim")) }
        FaxWorkScheduler.schedule(context)
        // single fails if scheduling created no work under WORK_NAME, or more than one.
        id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(FaxWorkScheduler.WORK_NAME).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!

        // Erster Lauf: nur der Bestand wird gemerkt.
        driver.setAllConstraintsMet(id)
        awaitKnown("16.12.26_09.00_Telefax.0301000.pdf")
        // The first run records what is there and notifies nothing.
        assertEquals(emptyList<String>(), titles())

        // Zwei neue Faxe, eines schon gesehen; eine fällige Wiedervorlage.
        File(faxbox, "17.12.26_13.45_Telefax.0302000.pdf").writeText("%PDF-1.4 new")
        File(faxbox, "17.12.26_13.50_Telefax.0303000.pdf").writeText("%PDF-1.4 seen")
        runBlocking { FaxState(context).markSeen("17.12.26_13.50_Telefax.0303000.pdf") }
        // A due time one second in the past makes the follow-up due on the next run.
        FollowUps.set(context, FollowUp("16.12.26_09.00_Telefax.0301000.pdf", System.currentTimeMillis() - 1000, "Rückruf"))
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        awaitKnown("17.12.26_13.45_Telefax.0302000.pdf")
        // Only the unseen 0302000 gets its own notification; the fax marked seen gets none, while
        // the summary still counts two.
        assertEquals(listOf("2 new faxes", "Follow-up", "New fax from 0302000"), titles())

        // Weggewischt: der nächste Lauf meldet nur das dann neue Fax.
        notifications.cancelAll()
        File(faxbox, "17.12.26_14.00_Telefax.0304000.pdf").writeText("%PDF-1.4 newer")
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        awaitKnown("17.12.26_14.00_Telefax.0304000.pdf")
        // After cancelAll, only 0304000 gets its own notification, and the summary's count rises
        // to three.
        assertEquals(listOf("3 new faxes", "New fax from 0304000"), titles())
    }

    @Test fun newFaxIsForwardedByMailWhenForwardingIsOn() {
        runBlocking { CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim")) }
        // Forwarding is enabled here; the assertions only look at the job queued in MailOutbox.
        MailStore(context).save(MailConfig(host = "127.0.0.1", port = 1, from = "fax@example.org", to = "buero@example.org", enabled = true))
        FaxWorkScheduler.schedule(context)
        id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(FaxWorkScheduler.WORK_NAME).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(id)
        awaitKnown("16.12.26_09.00_Telefax.0301000.pdf")
        File(faxbox, "17.12.26_13.45_Telefax.0302000.pdf").writeText("%PDF-1.4 new")
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        awaitKnown("17.12.26_13.45_Telefax.0302000.pdf")
        // Only the new fax, in the mail outbox for the configured address; the old one stays.
        val outbox = MailOutbox(context)
        val job = outbox.all().single()
        assertEquals(listOf("buero@example.org"), job.to.map { it.address })
        // The attachment file holds the new fax's content.
        assertEquals("%PDF-1.4 new", outbox.file(job, job.attachments.single()).readText())
    }

    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Sorted, so the assertions don't depend on the order in which the notifications were posted.
     */
    private fun titles(): List<String> =
        shadowOf(notifications).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted()

    /**
     * Polls every 100 ms for up to 30 seconds, idling the main looper each round; a null WorkInfo
     * counts as not enqueued.
     */
    private fun awaitKnown(name: String) {
        val prefs = context.getSharedPreferences("fax_check", Context.MODE_PRIVATE)
        val until = System.currentTimeMillis() + 30_000
        // Gelaufen und wieder eingereiht, erst dann nimmt der Treiber den nächsten Lauf an.
        while (name !in prefs.getStringSet("known", null).orEmpty() ||
            WorkManager.getInstance(context).getWorkInfoById(id).get()?.state != WorkInfo.State.ENQUEUED
        ) {
            check(System.currentTimeMillis() < until) { "check did not run" }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
