/*
 * Round-trips status lines through JobTexts under the English locale. An encoded line decodes to
 * the same resource reference, and renders the same as a direct getString with the date formatted.
 * A plural progress line yields its sent-page count and renders in English, and text that was
 * never encoded comes back unchanged.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Statuszeilen: gespeichert als Text, in der Sprache der App gezeigt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "en")
class JobTextsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun encodedLineComesBackAndRenders() {
        val busy = JobTexts.res(R.string.call_reason_busy)
        // Encodes the reference into the stored string. The Time argument stays a raw timestamp in
        // storage, since decode gives back Time(1_000L), and it becomes a date only when rendered.
        val line = JobTexts.of(R.string.send_retry_later, busy, JobText.Time(1_000L))
        assertEquals(JobTexts.res(R.string.send_retry_later, busy, JobText.Time(1_000L)), JobTexts.decode(line))
        assertEquals(
            context.getString(R.string.send_retry_later, context.getString(R.string.call_reason_busy), com.obbelia.frittenfax.ui.formatFaxDate(context, 1_000L)),
            JobTexts.render(context, line),
        )

        val pages = JobTexts.encode(JobText.Plural("call_sending", 3, listOf(JobText.Num(2), JobText.Num(3))))
        // sentPages returns the sent count, 2, not the plural quantity, 3.
        assertEquals(2, JobTexts.sentPages(pages))
        assertEquals("2 of 3 pages sent", JobTexts.render(context, pages))
        // Plain text stays as it is.
        assertEquals("Box says no", JobTexts.render(context, "Box says no"))
    }
}
