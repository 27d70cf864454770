/*
 * Builds every API URL from one base that is read from stored preferences on each access, so a
 * value saved through setCustomBaseUrl applies to the very next URL built. When saved, the custom
 * value is trimmed and loses one trailing slash. When read back, it is trimmed again and a blank
 * value counts as absent, so the fixed default host is used. Every endpoint is a getter or
 * function rather than a stored value, so no URL is cached.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.utils.DataStore.getKey

/**
 * Pusat konstruksi endpoint API agar URL terus konsisten.
 *
 * Base URL bisa di-override lewat [setCustomBaseUrl].
 */
object JetstreamEndpoints {

    /**
     * Preference key that getCustomBaseUrl reads and setCustomBaseUrl writes or removes.
     */
    private const val PREF_KEY_CUSTOM_BASE = "jetstream_custom_base_url"

    /** Ambil custom base URL yang disimpan user, kalau ada. */
    fun getCustomBaseUrl(): String? {
        // A missing app context or any exception while reading yields null, so BASE falls back to
        // the default host instead of throwing.
        return runCatching {
            val context = CloudStreamApp.context ?: return@runCatching null
            context.getKey<String>(PREF_KEY_CUSTOM_BASE, null)?.trim()?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /** Set custom base. Pass null/blank untuk reset ke default. */
    fun setCustomBaseUrl(value: String?) {
        runCatching {
            // Removing the key for null or blank input makes getCustomBaseUrl return null again.
            // Storage errors are discarded by runCatching, so this call never throws.
            if (value.isNullOrBlank()) {
                CloudStreamApp.removeKey(PREF_KEY_CUSTOM_BASE)
            } else {
                CloudStreamApp.setKey(
                    PREF_KEY_CUSTOM_BASE,
                    value.trim().removeSuffix("/"),
                )
            }
        }
    }

    /** Base URL efektif: custom jika di-set, kalau tidak default. */
    val BASE: String
        get() = getCustomBaseUrl()
            ?: "https://license.service.example"

    // ── License ─────────────────────────────────────────────────────────────
    val LICENSE_VERIFY: String get() = "$BASE/api/license/verify"
    val LICENSE_PING: String get() = "$BASE/api/license/ping"
    val LICENSE_PAYWALL_CONFIG: String get() = "$BASE/api/license/paywall-config"

    // ── Payment ─────────────────────────────────────────────────────────────
    val PAYMENT_BASE: String get() = "$BASE/api/payment"
    /**
     * PAYMENT_BASE is itself a getter, so these paths also re-read the stored base each time.
     */
    val PAYMENT_PLANS: String get() = "$PAYMENT_BASE/plans"
    val PAYMENT_CHECKOUT: String get() = "$PAYMENT_BASE/checkout"
    /**
     * Both arguments are placed into the path and query as given. For example, ("A1", "d9") gives
     * ".../api/payment/orders/A1/status?device_id=d9".
     */
    fun paymentOrderStatus(orderNumber: String, deviceId: String): String =
        "$PAYMENT_BASE/orders/$orderNumber/status?device_id=$deviceId"

    // ── Referral ────────────────────────────────────────────────────────────
    val REFERRAL_CODE: String get() = "$BASE/api/license/referral/code"
    val REFERRAL_CLAIM: String get() = "$BASE/api/license/referral/claim"

    // ── Misc ────────────────────────────────────────────────────────────────
    val TELEGRAM_LINK: String get() = "$BASE/api/license/telegram/link"
    val ANNOUNCEMENTS_ACTIVE: String get() = "$BASE/api/announcements/active"
    val REPO_JSON: String get() = "$BASE/api/repo.json"
    val FAVICON: String get() = "$BASE/favicon.ico"
    val UPDATE_MANIFEST: String get() = "$BASE/api/update.json"

    // ── Subtitles ───────────────────────────────────────────────────────────
    val SUBTITLE_SEARCH: String get() = "$BASE/api/subtitles/search"
    val SUBTITLE_RESOLVE: String get() = "$BASE/api/subtitles/resolve"
    val SUBTITLE_DISCOVER: String get() = "$BASE/api/subtitles/discover"
    val SUBTITLE_CANDIDATES: String get() = "$BASE/api/subtitles/candidates"
    fun subtitleAdopt(candidateId: String): String = "$BASE/api/subtitles/candidates/$candidateId/adopt"
    fun subtitleDownload(variantHash: String): String = "$BASE/api/subtitles/download/$variantHash"
}
