/*
 * Result of a guest checkout, carrying order, price, QR and expiry details; error,
 * expiresInSeconds and reused are optional.
 */
package com.elvarex.cloudstream3.utils

data class GuestCheckoutResult(
    val success: Boolean,
    val orderNumber: String?,
    val amount: String?,
    val discount: String?,
    val qrString: String?,
    val expiresAt: String?,
    val statusUrl: String?,
    val free: Boolean,
    val error: String? = null,
    val expiresInSeconds: Long? = null,
    val reused: Boolean = false,
)
