/*
 * Marks every job's display number and recipient name as used in one store update, returning the
 * updated book.
 */
package com.obbelia.frittenfax.send

import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.data.RecipientStore

internal fun markJobsUsed(store: RecipientStore, jobs: List<FaxJob>): RecipientBook =
    store.update { book ->
        jobs.forEach { job -> book.markUsed(job.displayNumber, job.recipientName, System.currentTimeMillis()) }
    }
