/*
 * Sends the device ID and an already normalized Telegram value to the guest payment API,
 * discarding every error.
 */
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.utils.GuestPaymentApi

internal suspend fun DeviceActivationActivity.linkTelegram(deviceId: String, normalized: String) {
    try {
        GuestPaymentApi.linkTelegram(deviceId, normalized)
    } catch (_: Throwable) {
        // Linking errors are ignored
    }
}
