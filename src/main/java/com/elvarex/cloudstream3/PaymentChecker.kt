/*
 * Asks the poller whether this device's order is paid, then on the main thread re-enables the
 * check button and either completes activation or shows a long toast.
 */
package com.elvarex.cloudstream3

import android.widget.Toast
import com.elvarex.cloudstream3.utils.Coroutines.main
import kotlinx.coroutines.CoroutineScope

internal suspend fun DeviceActivationActivity.checkPayment(deviceId: String, scope: CoroutineScope) {
    val result = poller.verifyPayment(orderState.orderNumber, deviceId, this)
    scope.main {
        isCheckingPayment = false
        binder.checkPaymentBtn.isEnabled = true

        // Checking state is reset before this guard, so the flag and button stay consistent even
        // when the screen is closing.
        if (isFinishing || isDestroyed) return@main

        if (result.isVerified) {
            onPaymentSuccess(result.expiresAt, result.repoUrl)
        } else {
            CommonActivity.showToast("Pembayaran belum terkonfirmasi. Silakan selesaikan pembayaran QRIS atau tunggu beberapa detik.", Toast.LENGTH_LONG)
        }
    }
}
