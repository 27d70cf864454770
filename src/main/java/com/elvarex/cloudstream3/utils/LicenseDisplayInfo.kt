package com.elvarex.cloudstream3.utils

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

data class LicenseDisplayInfo(
    val tier: Tier,
    val badgeText: String,
    val title: String,
    @DrawableRes val badgeBackgroundRes: Int,
    @ColorInt val badgeTextColor: Int,
    @ColorInt val accentColor: Int,
    /** Contoh: "Berlaku hingga: 25 Mei 2026, 10:00" */
    val expiryText: String?,
    /** Contoh: "Sisa masa langganan: 5 hari 10 jam" */
    val remainingText: String?,
    /** Contoh: "Berlaku s/d 25 Mei 2026 (sisa 5 hari 10 jam)" */
    val summaryLine: String? = null,
) {
    /**
     * buildLicenseDisplayInfo reports an expired trial as FREE, not TRIAL. UNKNOWN only means
     * there was no license response at all.
     */
    enum class Tier {
        TRIAL,
        VIP,
        FREE,
        UNKNOWN,
    }

    /** Satu baris ringkas, mis. "TRIAL — JetStream VIP Trial" */
    val summary: String
        get() = "$badgeText — $title"
}
