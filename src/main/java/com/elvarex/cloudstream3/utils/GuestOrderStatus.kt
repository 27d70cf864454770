/*
 * Status of a guest order: active flag, expiry, and optional reuse flag, token and repo URL.
 */
package com.elvarex.cloudstream3.utils

data class GuestOrderStatus(
    val status: String?,
    val active: Boolean,
    val expiresAt: String?,
    val expiresInSeconds: Long? = null,
    val reusable: Boolean = false,
    val token: String? = null,
    val repoUrl: String? = null,
)
