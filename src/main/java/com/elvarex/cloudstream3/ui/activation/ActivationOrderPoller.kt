/*
 * Polls a guest payment order until it turns active, its expiry passes or thirty minutes elapse,
 * and separately decides whether a payment counts as verified. start runs a background loop that
 * sleeps, checks those limits, then calls fetchStatus; callbacks are posted to the main thread.
 * fetchStatus serializes requests behind a mutex and reuses a status fetched within the last five
 * seconds, a cache that start and reset clear. verifyPayment tries the order status first and
 * falls back to the license check.
 */
package com.elvarex.cloudstream3.ui.activation

import android.content.Context
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.GuestOrderStatus
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.LicenseManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Activation order polling and payment verification logic.
 */
class ActivationOrderPoller {

    data class PaymentCheckResult(
        val isVerified: Boolean,
        val expiresAt: String? = null,
        val repoUrl: String? = null,
    )

    private var pollJob: Job? = null
    /**
     * Grows only after failed fetches, while pollPendingMs sets the normal wait; the loop sleeps
     * for the larger of the two.
     */
    private val pollBackoffMs = AtomicLong(POLL_INTERVAL_MS)
    private val pollPendingMs = AtomicLong(POLL_INTERVAL_MS)
    private val statusFetchLock = Mutex()

    private var lastOrderStatus: GuestOrderStatus? = null
    private var lastOrderStatusAt: Long = 0L

    fun start(
        orderNumber: String,
        deviceId: String,
        expiresAt: String?,
        onActive: (GuestOrderStatus) -> Unit,
        onExpired: () -> Unit,
    ) {
        // Stops any earlier loop so only one poll runs, then clears state so a cached status from
        // another order is not reused.
        cancel()
        pollBackoffMs.set(POLL_INTERVAL_MS)
        pollPendingMs.set(POLL_INTERVAL_MS)
        lastOrderStatus = null
        lastOrderStatusAt = 0L
        val pollStartedAt = System.currentTimeMillis()
        pollJob = ioSafe {
            while (isActive) {
                // Example: after two failed fetches the backoff is 40000 and the pending interval
                // is 10000, so the loop waits 40 seconds.
                delay(maxOf(pollPendingMs.get(), pollBackoffMs.get()))
                if (!isActive) break
                // Limits are checked after the sleep and before the request, so expiry ends the
                // loop without one more fetch.
                if (ActivationFormat.isPastExpiry(expiresAt) || (System.currentTimeMillis() - pollStartedAt) >= POLL_MAX_DURATION_MS) {
                    main { onExpired() }
                    break
                }
                val status = fetchStatus(orderNumber, deviceId)
                if (status == null) {
                    // A null status doubles the wait: 10000, 20000, 40000, then capped at 60000.
                    pollBackoffMs.set((pollBackoffMs.get() * 2).coerceAtMost(POLL_MAX_BACKOFF_MS))
                } else {
                    // Any successful response, even a non-active one, resets the wait to the base
                    // interval.
                    pollBackoffMs.set(POLL_INTERVAL_MS)
                    if (status.active) {
                        main { onActive(status) }
                        break
                    }
                    pollPendingMs.set(pendingIntervalMs(System.currentTimeMillis() - pollStartedAt))
                }
            }
        }
    }

    fun cancel() {
        pollJob?.cancel()
        pollJob = null
    }

    suspend fun fetchStatus(orderNumber: String?, deviceId: String?): GuestOrderStatus? = statusFetchLock.withLock {
        val now = System.currentTimeMillis()
        // A status fetched less than five seconds ago is returned without a network call.
        lastOrderStatus?.takeIf { now - lastOrderStatusAt < STATUS_REUSE_WINDOW_MS }?.let { return@withLock it }
        // A missing order number or device id returns null without touching the cache; a failed
        // fetch keeps the older cached status.
        GuestPaymentApi.fetchOrderStatus(orderNumber ?: return@withLock null, deviceId ?: return@withLock null)?.also { status ->
            lastOrderStatus = status
            lastOrderStatusAt = System.currentTimeMillis()
        }
    }

    fun reset() {
        lastOrderStatus = null
        lastOrderStatusAt = 0L
    }

    /**
     * Checks whether the order's payment was verified, falling back to the license check.
     */
    suspend fun verifyPayment(orderNumber: String?, deviceId: String?, context: Context?): PaymentCheckResult {
        if (!orderNumber.isNullOrBlank()) {
            val status = fetchStatus(orderNumber, deviceId)
            if (status?.active == true) {
                // Store the order's repo URL in the cached license state
                if (status.repoUrl?.isNotBlank() == true) {
                    // The repo URL is written only when a cached license already exists.
                    LicenseManager.cachedLicense?.let {
                        LicenseManager.updateLicenseState(it.copy(repoUrl = status.repoUrl))
                    }
                }
                return PaymentCheckResult(isVerified = true, expiresAt = status.expiresAt, repoUrl = status.repoUrl)
            }
        }
        // Without a context the license check is skipped and the result is unverified.
        val verified = LicenseManager.verify(context ?: return PaymentCheckResult(isVerified = false))
        // An active license counts only if its tier or plan type is VIP, ignoring case.
        if (verified.isActive && (verified.tier.equals("VIP", ignoreCase = true) || verified.planType.equals("VIP", ignoreCase = true))) {
            return PaymentCheckResult(isVerified = true, expiresAt = verified.expiresAt, repoUrl = verified.repoUrl)
        }
        return PaymentCheckResult(isVerified = false)
    }

    companion object {
        const val POLL_INTERVAL_MS = 10_000L
        private const val POLL_MAX_BACKOFF_MS = 60_000L
        private const val POLL_MAX_DURATION_MS = 30 * 60_000L
        private const val STATUS_REUSE_WINDOW_MS = 5_000L
        /**
         * Ignores elapsedMs and returns the base interval for any input.
         */
        fun pendingIntervalMs(elapsedMs: Long): Long = POLL_INTERVAL_MS
    }
}
