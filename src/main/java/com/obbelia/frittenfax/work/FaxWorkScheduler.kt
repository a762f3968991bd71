package com.obbelia.frittenfax.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Plant die regelmäßige Prüfung der Faxablage auf neue Faxe ([FaxCheckWorker]). */
object FaxWorkScheduler {
    const val WORK_NAME = "fax_check"

    /** Alle 15 Minuten (das Minimum von WorkManager), sobald ein Netz da ist; eine bestehende Planung bleibt. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<FaxCheckWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
