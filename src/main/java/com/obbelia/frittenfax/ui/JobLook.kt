package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.send.JobTexts

/** How a job shows in a list: the state chip, its colour, and the line below (time, status). */
data class JobLook(val chip: String, val kind: ChipKind, val meta: String)

fun jobLook(context: Context, job: FaxJob): JobLook {
    val (res, kind) = when (job.state) {
        JobState.WAITING -> R.string.job_state_waiting to ChipKind.WARNING
        JobState.QUEUED -> R.string.job_state_queued to ChipKind.INFO
        JobState.SENDING -> R.string.job_state_sending to ChipKind.INFO
        JobState.SENT -> R.string.job_state_sent to ChipKind.SUCCESS
        JobState.FAILED -> R.string.job_state_failed to ChipKind.ERROR
        JobState.CANCELLED -> R.string.job_state_cancelled to ChipKind.INFO
    }
    val time = formatFaxDate(context, if (job.finishedAt > 0) job.finishedAt else job.createdAt)
    val status = if (job.message.isBlank()) "" else " · " + JobTexts.render(context, job.message)
    return JobLook(context.getString(res), kind, time + status)
}
