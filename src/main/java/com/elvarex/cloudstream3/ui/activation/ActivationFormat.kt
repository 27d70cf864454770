/*
 * Turns ISO-8601 instant strings into Indonesian-language labels for trial time left, expiry
 * dates, payment deadlines and countdowns, and adds a few input checks. Each timestamp method
 * parses with Instant.parse inside runCatching, so null, blank or unparseable input gives null or
 * false instead of throwing. Remaining-time results are read against the current clock, so they
 * change from call to call.
 */
package com.elvarex.cloudstream3.ui.activation

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ActivationFormat {
    fun isPastExpiry(expiresAt: String?): Boolean {
        if (expiresAt.isNullOrBlank()) return false
        // An unparseable timestamp counts as not expired.
        return runCatching { Instant.parse(expiresAt).isBefore(Instant.now()) }.getOrDefault(false)
    }

    fun formatTrialRemaining(expiresAt: String?): String? {
        if (expiresAt.isNullOrBlank()) return null
        return runCatching {
            val exp = Instant.parse(expiresAt)
            val d = Duration.between(Instant.now(), exp)
            // Because runCatching is inline, this return leaves formatTrialRemaining itself with
            // null once the trial has ended.
            if (d.isNegative || d.isZero) return null
            val days = d.toDays()
            // Hours and minutes are the remainders left over from the larger unit. For example, 1
            // day 5 h 30 min gives "1 hari 5 jam".
            val hours = d.toHours() % 24
            val mins = d.toMinutes() % 60
            when {
                days > 0 -> "Sisa masa uji coba: $days hari $hours jam"
                hours > 0 -> "Sisa masa uji coba: $hours jam $mins menit"
                else -> "Sisa masa uji coba: $mins menit"
            }
        }.getOrNull()
    }

    fun formatExpiryDate(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            // The date is shown in the device's time zone, not in UTC.
            DateTimeFormatter
                .ofPattern("d MMM yyyy, HH:mm", Locale("id", "ID"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(raw))
        }.getOrNull()
    }

    fun isLifetimeLabel(label: String?): Boolean {
        if (label.isNullOrBlank()) return false
        return label.contains("lifetime", ignoreCase = true) ||
            label.contains("selamanya", ignoreCase = true) ||
            label.contains("seumur", ignoreCase = true)
    }

    fun formatOrderLines(
        orderNumber: String?,
        amount: String?,
        discount: String?,
        expiresAt: String? = null,
    ): String {
        val sb = StringBuilder()
        // The amount and the discount share one line. The discount is added with its " · "
        // separator even when there is no amount.
        orderNumber?.takeIf { it.isNotBlank() }?.let { sb.append("Order: $it\n") }
        amount?.takeIf { it.isNotBlank() }?.let { sb.append("Total: $it") }
        discount?.takeIf { it.isNotBlank() }?.let { sb.append(" · Diskon: $it") }
        formatExpiryTime(expiresAt)?.let { sb.append("\n$it") }
        return sb.toString()
    }

    fun formatCountdown(expiresAt: String?): String? {
        if (expiresAt.isNullOrBlank()) return null
        return runCatching {
            val end = Instant.parse(expiresAt).toEpochMilli()
            val now = System.currentTimeMillis()
            val remainingMs = end - now
            // For example, 125,000 ms left is 125 s, which gives "Sisa waktu: 2:05".
            if (remainingMs <= 0) return null
            val remainingSec = remainingMs / 1000
            val minutes = remainingSec / 60
            val seconds = remainingSec % 60
            String.format("Sisa waktu: %d:%02d", minutes, seconds)
        }.getOrNull()
    }

    fun formatExpiryTime(expiresAt: String?): String? {
        if (expiresAt.isNullOrBlank()) return null
        return runCatching {
            val end =
                DateTimeFormatter
                    .ofPattern("HH:mm", Locale("id", "ID"))
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(expiresAt))
            "Bayar sebelum $end"
        }.getOrNull()
    }

    fun normalizeTelegramUsername(raw: String): String? =
        raw
            .trim()
            .removePrefix("@")
            .lowercase()
            .takeIf { it.matches(Regex("^[a-z0-9_]{5,32}$")) }
}
