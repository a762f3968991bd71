/*
 * Turns a send draft into outbox jobs by building them off the main thread, adding them to the
 * outbox, marking their recipients used, then notifying the scheduler and resetting the draft. The
 * draft's busy flag is cleared after success and after an ordinary failure, and on failure the
 * error text goes to the draft's notice.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.data.SenderProfile
import com.obbelia.frittenfax.fax.FaxQuality
import com.obbelia.frittenfax.ui.describeError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders every submitted item as its own PDF and adds the resulting jobs to
 * the outbox.
 */
internal suspend fun queueSubmittedJobs(
    app: Context,
    draft: SendDraft,
    onQueued: (Int) -> Unit,
    dials: List<String>,
    prefix: String,
    store: RecipientStore,
    covers: List<CoverSheet?>,
    pc: Boolean,
    docs: List<DraftDocument>,
    faxQuality: FaxQuality,
    subjectText: String,
    start: Long,
    scheduled: Boolean,
    pcProfileLabel: String,
    pcProfileId: String,
    pcCover: Boolean,
    pcText: String,
    settings: FaxSettingsData,
    sender: SenderProfile?,
) {
    try {
        // Rendering runs off the main thread.
        val jobs = withContext(Dispatchers.Default) {
            buildFaxJobs(
                dials, app, prefix, draft, store, covers, pc, docs, faxQuality,
                subjectText, start, scheduled, pcProfileLabel, pcProfileId,
                pcCover, pcText, settings, sender,
            )
        }
        val outbox = Outbox(app)
        outbox.add(jobs)
        withContext(Dispatchers.Default) { markJobsUsed(store, jobs) }
        OutboxScheduler.onJobsAdded(app)
        // Fresh compose after queueing.
        draft.reset(app)
        draft.busy = false
        onQueued(jobs.size)
    } catch (ce: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating; otherwise the generic catch below
        // would report it as an error.
        throw ce
    } catch (e: Exception) {
        // The draft is not reset on failure, because reset only runs after every earlier step
        // succeeds.
        draft.busy = false
        draft.notice = describeError(app, e)
    }
}
