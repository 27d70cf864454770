package com.elvarex.cloudstream3.utils

import java.util.UUID

/**
 * Pure helpers for the device id: normalisation, fallback generation, and a loose
 * shape check.
 */
object DeviceIdentity {

    /** Key for the fallback device id. */
    const val FALLBACK_KEY = "fallback_device_id"

    /** Prefix applied to self-generated fallback ids. */
    private const val FALLBACK_PREFIX = "JS"

    private const val FALLBACK_RANDOM_LENGTH = 28

    /**
     * Normalises a raw device id: trims whitespace and upper-cases it.
     * Returns null for null/blank input so callers can decide to generate a fallback.
     */
    fun normalise(rawId: String?): String? {
        val trimmed = rawId?.trim().orEmpty()
        // Whitespace-only input also returns null.
        if (trimmed.isEmpty()) return null
        // uppercase() ignores the device locale, so the same raw id always normalises identically.
        return trimmed.uppercase()
    }

    /**
     * Generates a fallback device id.
     * Format: `JS` + 28 uppercase hex chars (derived from a random UUID).
     */
    fun generateFallbackId(): String {
        // A dashless random UUID has 32 hex chars; keeping 28 gives a 30-char id that passes
        // isValidDeviceId.
        val random =
            UUID.randomUUID().toString().replace("-", "").take(FALLBACK_RANDOM_LENGTH).uppercase()
        return FALLBACK_PREFIX + random
    }

    /**
     * Loose sanity check that [id] looks like a plausible device id:
     * 4 to 64 characters after trimming, and only alphanumeric / `_` / `-` characters.
     */
    fun isValidDeviceId(id: String?): Boolean {
        val value = id?.trim().orEmpty()
        if (value.length !in 4..64) return false
        // isLetterOrDigit also accepts non-ASCII letters and digits, not only A-Z and 0-9.
        return value.all { it.isLetterOrDigit() || it == '_' || it == '-' }
    }
}
