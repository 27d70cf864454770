/*
 * Runs the guest checkout for a chosen plan and turns the server reply into the payment step of
 * the activation screen. The network call runs in the caller's coroutine, and all UI work then
 * runs inside scope.main. A failed or QR-less reply sends the wizard back to step 1, and a free
 * order goes straight to onPaymentSuccess. A paid order stores its details in orderState, shows
 * the QR after a minimum loading time, then starts the countdown and the status poller.
 * orderState.isPaid is checked before and after the wait, so a payment confirmed in between stops
 * this flow.
 */
package com.elvarex.cloudstream3

import android.widget.Toast
import androidx.core.view.isVisible
import com.elvarex.cloudstream3.ui.activation.ActivationFormat
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.GuestPlanOption
import com.elvarex.cloudstream3.utils.LicenseManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun DeviceActivationActivity.proceedToCheckout(
    scope: CoroutineScope,
    deviceId: String,
    plan: GuestPlanOption,
    voucher: String,
    referral: String,
    checkoutStartedAt: Long,
) {
    // Blank voucher and referral codes are sent as null rather than as empty strings.
    val voucherNorm = voucher.takeIf { it.isNotBlank() }
    val refNorm = referral.takeIf { it.isNotBlank() }
    val result = GuestPaymentApi.checkout(
        deviceId,
        plan,
        voucherNorm,
        refNorm,
        orderState.telegramUsername,
    )
    scope.main {
    // Skips all UI work if the screen is closing or the order was already marked paid while the
    // request was in flight.
    if (!isFinishing && !isDestroyed && !orderState.isPaid) {
        // A null result and a result with success false are handled the same way, using the
        // server's error text when it has one.
        if (result == null || !result.success) {
            val msg = result?.error ?: "Gagal membuat pesanan QRIS"
            CommonActivity.showToast(msg, Toast.LENGTH_LONG)
            binder.paymentStatusPollText.text = msg
            showStep(1)
            return@main
        }

        // Free orders have no QR, so they are completed at once with the server's expiry.
        if (result.free) {
            onPaymentSuccess(result.expiresAt)
            return@main
        }
        val qr = result.qrString
        if (qr.isNullOrBlank()) {
            binder.qrLoadingBar.isVisible = false
            CommonActivity.showToast(
                "QRIS tidak tersedia dari server. Silakan coba lagi atau pilih paket lain.",
                Toast.LENGTH_LONG,
            )
            showStep(1)
            return@main
        }

        binder.paymentStatusPollText.text = "Menyiapkan pembayaran\u2026"
        // When the reply has no order number, one is taken from the status URL, and it may still
        // end up null or blank.
        val orderNo = result.orderNumber ?: GuestPaymentApi.extractOrderNumber(result.statusUrl)
        orderState.orderNumber = orderNo
        orderState.orderExpiresAt = result.expiresAt
        orderState.qrString = qr
        orderState.orderAmount = result.amount
        orderState.orderDiscount = result.discount

        // Keep the loading state visible for at least PAYMENT_UI_REVEAL_DELAY_MS after checkout
        // started. Example: if checkout started 1200 ms ago, wait 3800 ms more; past 5000 ms there
        // is no wait.
        val elapsed = System.currentTimeMillis() - checkoutStartedAt
        val remaining = DeviceActivationActivity.PAYMENT_UI_REVEAL_DELAY_MS - elapsed
        if (remaining > 0L) delay(remaining)
        // The wait can be long enough for the screen to close or a payment to be confirmed, so the
        // guards from above are checked again.
        if (isFinishing || isDestroyed || orderState.isPaid) return@main

        binder.renderQr(qr)
        binder.qrLoadingBar.isVisible = false
        binder.qrImageView.isVisible = true
        binder.qrCardBox.isVisible = true
        binder.checkPaymentBtn.isVisible = true
        binder.checkPaymentBtn.requestFocus()
        binder.orderInfoText.isVisible = true
        binder.orderInfoText.text = ActivationFormat.formatOrderLines(
            result.orderNumber,
            result.amount,
            result.discount,
            result.expiresAt,
        )
        binder.paymentStatusPollText.isVisible = true
        binder.paymentStatusPollText.text = "Menunggu pembayaran... (otomatis dicek setiap 10 detik)"
        countdownTicker.start()

        // The poller needs an order number, so without one the user has to check the status
        // manually.
        if (!orderNo.isNullOrBlank()) {
            poller.start(
                orderNo,
                deviceId,
                result.expiresAt,
                { status ->
                    if (!status.repoUrl.isNullOrBlank()) {
                        // The repo URL from the status is written into the cached license before
                        // success is handled, and only when a cached license exists.
                        val cached = LicenseManager.cachedLicense
                        if (cached != null) {
                            LicenseManager.updateLicenseState(
                                cached.copy(repoUrl = status.repoUrl),
                            )
                        }
                    }
                    onPaymentSuccess(status.expiresAt, status.repoUrl)
                },
                {
                    // The expiry callback can fire after the screen has closed or the order was
                    // paid, so it re-checks before changing the text.
                    if (!isFinishing && !isDestroyed && !orderState.isPaid) {
                        binder.paymentStatusPollText.text = "QRIS kadaluarsa, buat pesanan baru."
                    }
                },
            )
        } else {
            CommonActivity.showToast(
                "Nomor order tidak ditemukan. Gunakan Cek Status setelah membayar.",
                Toast.LENGTH_LONG,
            )
        }
    }
    }
}
