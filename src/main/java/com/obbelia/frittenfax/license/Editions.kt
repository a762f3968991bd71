/*
 * Derives one process-wide EditionState from stored license prefs, the demo flag, the current
 * calendar day and managed configuration, and publishes it through a StateFlow. init starts a
 * single background coroutine that runs the migration, refreshes the blocklist on IO, and then
 * recomputes the state whenever any of the four inputs emits. Each distinct result is written to
 * the shared flow, passed to LicenseNotices, and triggers a ReceiveScheduler sync when access to
 * EMPFANG flips. Callers read through state, allows or awaitReady, while setDemo and override
 * write into the same shared flows.
 */
package com.obbelia.frittenfax.license

import android.content.Context
import com.obbelia.frittenfax.billing.AdFreePrefs
import com.obbelia.frittenfax.work.ReceiveScheduler
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object Editions {
    private val mutable = MutableStateFlow(EditionState())

    @Volatile private var started = false

    val state: StateFlow<EditionState>
        get() = mutable.asStateFlow()

    private val demo = MutableStateFlow(false)

    fun init(context: Context) {
        // Double-checked start: the unlocked read is a fast path, and the re-check inside the lock
        // lets exactly one caller go on. started is set before anything launches, so concurrent
        // callers return at once.
        if (started) return
        synchronized(this) {
            if (started) return
            started = true
        }
        val app = context.applicationContext
        val store = LicenseStore(app)
        // SupervisorJob keeps a failing child, such as the IO launch, from cancelling the
        // collector. The scope is not stored anywhere, so nothing here cancels it.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Letzter Empfangs-Zustand; null bis zur ersten Edition.
            var lastReceive: Boolean? = null
            // Einmal je Start: Bestand aus 1.4.x erkennen und die Sperrliste holen; die
            // gespeicherte Liste entscheidet über gesperrte Nummern (blockedOf).
            runCatching { Legacy.migrate(app, store) { demo.value } }
            // Runs in parallel with the combine below, so the first editions may be computed
            // before the fresh blocklist is stored. If versionName is null, the agent string ends
            // with an empty version.
            launch(Dispatchers.IO) {
                val version = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull()
                runCatching { store.refreshBlocklist("FrittenFax/${version.orEmpty()}") }
            }
            // combine waits until each of the four flows has emitted once, then recomputes on
            // every later emission from any of them.
            combine(
                store.prefs,
                demo,
                days(),
                ManagedConfig.values(app),
            ) { prefs, isDemo, today, managed ->
                val managedLicense = ManagedConfig.managedLicense(
                    managed,
                    store.key,
                    store.blockedOf(prefs),
                    today,
                )
                // A license from managed configuration replaces the stored license info and sets
                // the managed flag.
                compute(
                    managedLicense ?: store.infoOf(prefs, today),
                    LicenseStore.legacyOf(prefs),
                    AdFreePrefs.adFreeOf(prefs),
                    AdFreePrefs.proOf(prefs),
                    isDemo,
                    today,
                    managedLicense != null,
                )
            }
                .distinctUntilChanged()
                .collect { state ->
                    mutable.value = state
                    runCatching { LicenseNotices.onState(app, state, store) }
                    val empfang = state.allows(Feature.EMPFANG)
                    // lastReceive is null for the first state, so the first edition never triggers
                    // a sync. Only a later change in EMPFANG access does.
                    if (lastReceive != null && empfang != lastReceive) {
                        runCatching { ReceiveScheduler.sync(app) }
                    }
                    lastReceive = empfang
                }
        }
    }

    fun setDemo(value: Boolean) {
        demo.value = value
    }

    /** Synchrone Prüfung gegen die aktuelle Edition. */
    fun allows(f: Feature): Boolean = mutable.value.allows(f)

    /**
     * Suspendiert, bis [Editions.state] bereit ist ([EditionState.ready]).
     * Nach 10 s Timeout: zurück, was da ist.
     */
    suspend fun awaitReady(): EditionState =
        withTimeoutOrNull(10_000) { mutable.first { it.ready } } ?: mutable.value

    /**
     * Höhere Edition aus Lizenz und Store-Pro; Demo erzwingt Business.
     * Bei gültiger Trial-Lizenz werden die Resttage bis [LicenseInfo.validUntil] berechnet.
     */
    fun compute(
        license: LicenseInfo,
        legacy: Boolean,
        storeAdFree: Boolean,
        storePro: Boolean,
        demo: Boolean,
        today: LocalDate,
        managedLicense: Boolean = false,
    ): EditionState {
        // The higher rank wins. For example, a FREE license with storePro gives PRO.
        val edition = maxOf(
            license.effectiveEdition,
            if (storePro) Edition.PRO else Edition.FREE,
            compareBy { it.rank },
        )
        // validUntil must be ISO yyyy-MM-dd. A date three days after today gives 3, a past date
        // gives a negative count, and an unparsable value gives null.
        val trialDays: Int? = if (license.valid && license.isTrial) {
            runCatching {
                ChronoUnit.DAYS.between(today, LocalDate.parse(license.validUntil)).toInt()
            }.getOrNull()
        } else {
            null
        }
        // Demo forces BUSINESS and clears legacy. ready is set to true here, which is what
        // awaitReady waits for.
        return EditionState(
            if (demo) Edition.BUSINESS else edition,
            license,
            legacy && !demo,
            storeAdFree,
            storePro,
            demo,
            trialDays,
            true,
            managedLicense,
        )
    }

    /** Kalendertag, wechselt live um Mitternacht. */
    private fun days(): Flow<LocalDate> = flow {
        var now = LocalDateTime.now()
        emit(now.toLocalDate())
        while (true) {
            // The extra second lands the wake-up just past midnight, and the cap bounds each
            // sleep. At 23:59:30 this waits 31000 ms. At 10:00 it waits the 15-minute cap and
            // loops.
            delay(
                (ChronoUnit.MILLIS.between(now, now.toLocalDate().plusDays(1).atStartOfDay()) + 1000)
                    .coerceIn(1000, 15 * 60_000),
            )
            now = LocalDateTime.now()
            emit(now.toLocalDate())
        }
    }.distinctUntilChanged()

    /** Edition direkt setzen. Reset = `Editions.override(EditionState())`. */
    fun override(state: EditionState) {
        // This writes the same flow the init collector writes, so the next distinct state that
        // pipeline collects overwrites the override.
        mutable.value = state
    }
}
