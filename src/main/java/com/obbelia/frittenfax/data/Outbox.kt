package com.obbelia.frittenfax.data

/**
 * Markiert alle auf eine bestimmte Nachricht wartenden Jobs als "jetzt sofort
 * faellig".
 */
fun wakeWaitingJobs(jobs: List<FaxJob>, message: String, now: Long): List<FaxJob> =
    jobs.map { job ->
        if (job.state == JobState.WAITING && job.message == message) {
            // Only WAITING jobs for this message become due now. All others pass through
            // unchanged.
            job.copy(nextAttemptAt = now)
        } else {
            job
        }
    }

/**
 * Was mit einem haengengebliebenen Job geschieht: PC-Jobs warten erneut, ohne
 * den letzten Versuch mitzuzaehlen; andere warten erneut, solange Versuche
 * uebrig sind, und gelten danach als fehlgeschlagen.
 */
fun recoveredJob(job: FaxJob, now: Long): FaxJob = when {
    // Attempts zurueckdrehen, damit der haengengebliebene Versuch nicht zaehlt.
    job.viaPc -> job.copy(
        state = JobState.WAITING,
        attempts = (job.attempts - 1).coerceAtLeast(0),
        nextAttemptAt = now,
    )
    // Once attempts reach maxAttempts, the job fails and finishedAt is set instead of retrying.
    job.attempts < job.maxAttempts -> job.copy(state = JobState.WAITING, nextAttemptAt = now)
    else -> job.copy(state = JobState.FAILED, finishedAt = now)
}
