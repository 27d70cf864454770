/*
 * Turns a license response into the badge text, drawable, colors and date lines shown for its
 * status. Expiry values are parsed with Instant.parse and shown in the device time zone with
 * Indonesian month names. The remaining-time helpers measure from the current clock, so their
 * output changes from call to call. buildLicenseDisplayInfo picks the tier and hands all date text
 * to the formatters here. formatLicenseSummaryLine joins the date-only form with the compact
 * remaining-time form.
 */
@file:JvmName("LicenseDisplayInfoKt")

package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.R

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import java.util.Locale

fun formatLicenseExpiry(raw: String?): String? {
    // Null or blank input gives null, but an unparsable string is returned unchanged rather than
    // dropped.
    if (raw.isNullOrBlank()) return null
    return try {
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("id", "ID"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(raw))
    } catch (_: Throwable) {
        // For example, an input of "besok" is shown as "besok", so the UI still displays some
        // expiry text.
        raw
    }
}

/** Tanggal saja, mis. "30 Mei 2026" */
fun formatLicenseExpiryDate(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    return try {
        DateTimeFormatter.ofPattern("d MMM yyyy", Locale("id", "ID"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(raw))
    } catch (_: Throwable) {
        raw
    }
}

/** Sisa waktu singkat, mis. "6 hari 4 jam" */
fun formatLicenseRemainingCompact(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    return try {
        val duration = Duration.between(Instant.now(), Instant.parse(raw))
        // An expiry that has already passed, or falls exactly now, gives null, and callers then
        // show no remaining text.
        if (duration.isNegative || duration.isZero) return null
        val days = duration.toDays()
        // The modulo keeps each part below the next unit. For 6 days 4 h 30 min left: toDays is 6,
        // toHours is 148 % 24 = 4 and minutes are 30. The first branch then yields "6 hari 4 jam",
        // and the minutes are not shown.
        val hours = duration.toHours() % 24
        val minutes = duration.toMinutes() % 60
        when {
            days > 0 -> "$days hari $hours jam"
            hours > 0 -> "$hours jam $minutes menit"
            else -> "$minutes menit"
        }
    } catch (_: Throwable) {
        // A parse failure gives null here, unlike the expiry formatters, which echo the raw input.
        null
    }
}

/** Sisa waktu langganan/trial dengan label, mis. "Sisa masa uji coba: 6 hari 4 jam" */
fun formatLicenseRemaining(raw: String?, label: String = "Sisa masa uji coba"): String? {
    // Uses the same breakdown as formatLicenseRemainingCompact with the label in front. For
    // example, 45 minutes left gives "Sisa masa uji coba: 45 menit".
    if (raw.isNullOrBlank()) return null
    return try {
        val duration = Duration.between(Instant.now(), Instant.parse(raw))
        if (duration.isNegative || duration.isZero) return null
        val days = duration.toDays()
        val hours = duration.toHours() % 24
        val minutes = duration.toMinutes() % 60
        val text = when {
            days > 0 -> "$days hari $hours jam"
            hours > 0 -> "$hours jam $minutes menit"
            else -> "$minutes menit"
        }
        "$label: $text"
    } catch (_: Throwable) {
        null
    }
}

/**
 * Ringkasan satu baris:
 * "Berlaku s/d 30 Mei 2026 (sisa 6 hari 4 jam)"
 */
fun formatLicenseSummaryLine(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val expiryDate = formatLicenseExpiryDate(raw)
    val remaining = formatLicenseRemainingCompact(raw)
    // A parsed but already-past expiry makes remaining null, so only the date is shown. An
    // unparsable input makes expiryDate the raw text, giving "Berlaku s/d <raw>".
    return when {
        expiryDate != null && remaining != null -> "Berlaku s/d $expiryDate (sisa $remaining)"
        expiryDate != null -> "Berlaku s/d $expiryDate"
        remaining != null -> "Sisa $remaining"
        else -> null
    }
}

fun buildLicenseDisplayInfo(
    license: LicenseResponse?,
    isLicensed: Boolean,
): LicenseDisplayInfo {
    // A planType or status exactly equal to "FREE" takes precedence: such a license is never
    // treated as trial, even when its tier says TRIAL.
    val isFree = license?.planType == "FREE" || license?.status == "FREE"
    // When license is null, each comparison is between null and "TRIAL", so all three are false.
    val isTrial = !isFree && (
        license?.planType.equals("TRIAL", ignoreCase = true) ||
            license?.status.equals("TRIAL", ignoreCase = true) ||
            license?.tier.equals("TRIAL", ignoreCase = true)
    )
    // VIP needs the caller's isLicensed flag. A license that is neither free nor trial but has
    // isLicensed false drops to the FREE branch below.
    val isVip = isLicensed && !isFree && !isTrial
    // Expiry here comes from LicenseManager.isExpired, not from parsing expiresAt, and only the
    // expired-trial branch uses it.
    val expired = license != null && LicenseManager.isExpired(license)
    val expiresRaw = license?.expiresAt
    val expiryFormatted = formatLicenseExpiry(expiresRaw)
    val expiryText = expiryFormatted?.let { "Berlaku hingga: $it" }

    return when {
        // This branch must come before the plain isTrial branch. An expired trial is shown as FREE
        // tier with a "BERAKHIR" badge and no remaining time.
        isTrial && expired -> LicenseDisplayInfo(
            tier = LicenseDisplayInfo.Tier.FREE,
            badgeText = "BERAKHIR",
            title = "Masa Uji Coba Berakhir",
            badgeBackgroundRes = R.drawable.bg_status_badge_pending,
            badgeTextColor = 0xFFFFB300.toInt(),
            accentColor = 0xFFFF9800.toInt(),
            expiryText = expiryFormatted?.let { "Kedaluwarsa: $it" },
            remainingText = null,
        )

        isTrial -> LicenseDisplayInfo(
            tier = LicenseDisplayInfo.Tier.TRIAL,
            badgeText = "TRIAL",
            title = "JetStream VIP Trial",
            badgeBackgroundRes = R.drawable.bg_status_badge_trial,
            badgeTextColor = 0xFF00E5FF.toInt(),
            accentColor = 0xFF00E5FF.toInt(),
            expiryText = expiryText,
            remainingText = formatLicenseRemaining(expiresRaw),
            summaryLine = formatLicenseSummaryLine(expiresRaw),
        )

        isVip -> {
            // A blank or null planType falls back to the default plan name for the title.
            val planName = license?.planType?.takeIf { it.isNotBlank() } ?: "JetStream VIP"
            LicenseDisplayInfo(
                tier = LicenseDisplayInfo.Tier.VIP,
                badgeText = "VIP",
                title = planName,
                badgeBackgroundRes = R.drawable.bg_status_badge_active,
                badgeTextColor = 0xFF00E676.toInt(),
                accentColor = 0xFF00E676.toInt(),
                expiryText = expiryText,
                remainingText = formatLicenseRemaining(expiresRaw, "Sisa masa langganan"),
                summaryLine = formatLicenseSummaryLine(expiresRaw),
            )
        }

        // Any other non-null license, including a non-trial one whose isLicensed flag is false, is
        // shown as FREE. A null license reaches the UNKNOWN branch instead.
        license != null -> LicenseDisplayInfo(
            tier = LicenseDisplayInfo.Tier.FREE,
            badgeText = "FREE",
            title = "Mode Gratis (1 Sumber)",
            badgeBackgroundRes = R.drawable.bg_status_badge_neutral,
            badgeTextColor = 0xFFCBD5E1.toInt(),
            accentColor = 0xFF64748B.toInt(),
            expiryText = expiryFormatted?.let { "Kedaluwarsa: $it" },
            remainingText = null,
        )

        else -> LicenseDisplayInfo(
            tier = LicenseDisplayInfo.Tier.UNKNOWN,
            badgeText = "FREE",
            title = "Belum Terdaftar",
            badgeBackgroundRes = R.drawable.bg_status_badge_neutral,
            badgeTextColor = 0xFFCBD5E1.toInt(),
            accentColor = 0xFF64748B.toInt(),
            expiryText = null,
            remainingText = null,
        )
    }
}
