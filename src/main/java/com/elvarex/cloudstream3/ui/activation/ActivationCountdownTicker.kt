package com.elvarex.cloudstream3.ui.activation

import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Repeating 1-second loop. Caller-supplied [onTick] decides each tick whether to keep ticking,
 * stop quietly, or stop and run [onExpire]. Lifecycle of the underlying coroutine is owned here:
 * call [start] to begin, [cancel] to stop.
 */
class ActivationCountdownTicker(
    private val onTick: () -> Verdict,
    private val onExpire: () -> Unit,
) {
    enum class Verdict { KEEP, EXPIRE, STOP }

    private var job: Job? = null

    val isRunning: Boolean get() = job?.isActive == true

    fun start() {
        // Stops any earlier loop first, so calling start twice never leaves two loops ticking.
        cancel()
        job =
            ioSafe {
                while (isActive) {
                    // The first tick comes one second after start, not immediately.
                    delay(1000)
                    // onTick and onExpire run on the main thread, while the wait itself stays off
                    // it.
                    when (withContext(Dispatchers.Main) { onTick() }) {
                        Verdict.KEEP -> Unit
                        Verdict.EXPIRE -> {
                            cancel()
                            withContext(Dispatchers.Main) { onExpire() }
                        }
                        Verdict.STOP -> cancel()
                    }
                }
            }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
