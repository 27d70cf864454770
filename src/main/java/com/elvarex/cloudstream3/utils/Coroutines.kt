/*
 * Provides launch helpers that catch and log errors.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.mvvm.logError
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Launches work off or on the UI thread. A receiver that is a CoroutineScope runs the work in
 * that scope (and is cancelled with it); any other receiver uses the app-wide scope. A throwable
 * of the work is logged, never thrown.
 */
object Coroutines {
    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the other app-wide work.
     * The scope has no dispatcher of its own, so the context given to launch decides the thread.
     */
    private val appScope = CoroutineScope(SupervisorJob())

    fun <T> T.ioSafe(work: suspend CoroutineScope.(T) -> Unit): Job = launchSafe(Dispatchers.IO, work)

    fun <T> T.main(work: suspend CoroutineScope.(T) -> Unit): Job = launchSafe(Dispatchers.Main, work)

    private fun <T> T.launchSafe(
        context: CoroutineContext,
        work: suspend CoroutineScope.(T) -> Unit,
    ): Job {
        // The receiver is captured here because `this` inside launch would be the new coroutine's
        // scope.
        val value = this
        // For example, lifecycleScope.ioSafe { } ends with that lifecycle, while "x".ioSafe { }
        // lives on in appScope.
        return ((value as? CoroutineScope) ?: appScope).launch(context) {
            try {
                work(value)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope still stops the work
                // instead of being logged as an error.
                throw e
            } catch (t: Throwable) {
                logError(t)
            }
        }
    }
}
