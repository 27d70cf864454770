/*
 * Builds the license settings page as a Compose preference list. The cached license and the
 * licensed flag go through ActivationLicenseState.from to give one status, and the banner, plan
 * line and validity line are all derived from that status on each composition. Two pieces of
 * remembered state, isLicensedState and isChecking, trigger recomposition when they change. The
 * referral code loads asynchronously through produceState, keyed on the device ID. The re-check
 * row runs LicenseManager.verify on an IO coroutine, then updates that state on the main thread
 * and passes the response to MainActivity.
 */
package com.elvarex.cloudstream3.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseState
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.LicenseManager
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings
import kotlinx.collections.immutable.persistentListOf

/**
 * "Lisensi" settings category — Jetpack Compose edition.
 *
 * Shows:
 *  - Status banner — computed from the cached license and the licensed state
 *  - Trial: remaining trial time in the status banner
 *  - Kode Referral: the device's referral code, if one exists
 *  - Re-check button: a "checking" label while verifying and a UI refresh
 *    once the check is done
 *
 * Clicking the status / plan / referral rows opens the same activation +
 * referral dialogs used elsewhere.
 */
object SettingsLicenseScreen : SearchableSettings {

    /**
     * Returns an already resolved string rather than a resource id, so it can only be called from
     * composition.
     */
    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_license)

    /**
     * Everything shown is recomputed top-down from the license status on every composition, and
     * the click lambdas capture the values computed here.
     */
    @Composable
    override fun getPreferences(): List<Preference> {
        val context = LocalContext.current
        // Seeded once from LicenseManager.isLicensed and kept across recompositions. It changes
        // only after a re-check finishes without throwing.
        var isLicensedState by remember { mutableStateOf(LicenseManager.isLicensed) }
        // Guards the re-check row against starting a second verify while one is running. It is set
        // back to false on both the success path and the failure path.
        var isChecking by remember { mutableStateOf(false) }

        // Keyed on context, so the device ID is looked up again only when the context instance
        // changes.
        val deviceId = remember(context) { LicenseManager.getDeviceId(context) }
        // Resolved here because stringResource is composable and cannot be called inside the
        // onClick lambda. The device row still shows this toast when no ClipboardManager is
        // returned, because the cast is safe and the copy call is null-safe.
        val copiedMessage = stringResource(R.string.license_copied_toast, deviceId)
        // Read directly rather than remembered, so a newer cached license is picked up whenever
        // something else causes recomposition, such as isLicensedState changing.
        val license = LicenseManager.cachedLicense
        // Every branch below checks this status in the same precedence order: trial, then
        // lifetime, then VIP, then an existing but inactive license, then no license.
        val status = ActivationLicenseState.from(license, isLicensedState)

        // Computed only for the TRIAL kind. It is also null when the trial expiry is missing,
        // unparseable or already past.
        val trialRemaining = if (status.kind == ActivationLicenseState.Kind.TRIAL) {
            trialRemainingText(status.expiresAt)
        } else {
            null
        }

        // ── Referral code, fetched once per device ID ────────────────────────
        val referralCode by produceState<String?>(initialValue = null, deviceId) {
            // Runs on first composition and again whenever deviceId changes. Until it returns,
            // referralCode stays null and the referral row shows the default resource summary.
            value = GuestPaymentApi.fetchMyReferralCode(deviceId)
        }

        // Used only as the fallback label in the last branch of planTypeText.
        val planType = "BELUM TERDAFTAR"
        val statusTitle: String
        val statusBody: String
        val statusColor: Color
        // Order matters here. TRIAL is checked before isLifetime, so a trial always gets the trial
        // banner, and isLifetime is checked before the VIP kind, so a lifetime VIP gets the
        // lifetime wording. The license != null branch catches a license that exists but matches
        // none of the active cases.
        when {
            status.kind == ActivationLicenseState.Kind.TRIAL -> {
                statusTitle = "TRIAL AKTIF"
                // Prefix the body with the remaining time so the countdown is
                // visible at a glance.
                val countdownPrefix = if (trialRemaining != null) "$trialRemaining. " else ""
                // For example, with trialRemaining "Sisa masa uji coba: 2 hari 5 jam" the body
                // starts with that text followed by ". ". With no countdown the prefix is empty.
                statusBody = "${countdownPrefix}Semua 32+ sumber terbuka selama masa uji coba."
                statusColor = Color(0xFF00E5FF)
            }
            status.isLifetime -> {
                statusTitle = "VIP LIFETIME AKTIF"
                statusBody = "Semua 32+ sumber streaming terbuka penuh selamanya."
                statusColor = Color(0xFF00E676)
            }
            status.kind == ActivationLicenseState.Kind.VIP -> {
                statusTitle = "VIP AKTIF"
                statusBody = "Semua 32+ sumber streaming terbuka penuh."
                statusColor = Color(0xFF00E676)
            }
            // wasTrial decides between the ended-trial wording and the ended-subscription wording.
            // Both use the same warning colour.
            license != null -> {
                statusTitle = if (status.wasTrial) {
                    "MASA UJI COBA BERAKHIR"
                } else {
                    "LANGGANAN VIP BERAKHIR"
                }
                // When the license names no trialProvider, the literal fallback name is shown
                // instead.
                statusBody = if (status.wasTrial) {
                    "Hanya 1 sumber (${license.trialProvider ?: "Sarangfilm"}) yang masih bisa ditonton. " +
                        "Berlangganan VIP untuk membuka seluruh 32+ sumber."
                } else {
                    "Masa aktif langganan VIP Anda telah berakhir. Perpanjang untuk membuka kembali akses ke 32+ sumber streaming."
                }
                statusColor = Color(0xFFFF9800)
            }
            else -> {
                statusTitle = "BELUM TERDAFTAR"
                statusBody = "Masa uji coba 3 hari aktif otomatis saat perangkat terhubung internet."
                statusColor = Color(0xFF90A4AE)
            }
        }
        // Follows the same precedence as the banner. For active lifetime or VIP licenses, the
        // license's own planType replaces the generic label when it is present.
        val planTypeText = when {
            status.kind == ActivationLicenseState.Kind.TRIAL -> "TRIAL 3 HARI"
            status.isLifetime -> license?.planType ?: "VIP LIFETIME"
            status.kind == ActivationLicenseState.Kind.VIP -> license?.planType ?: "VIP BERLANGGANAN"
            license != null && status.wasTrial -> "TRIAL BERAKHIR"
            // For example, an inactive non-trial license with a null planType gives "VIP
            // (BERAKHIR)".
            license != null -> "${license.planType ?: "VIP"} (BERAKHIR)"
            else -> planType
        }
        val expiryDate = status.expiresAt
        // Null only when expiresAt is null, because formatExpiry returns the raw string instead of
        // failing.
        val dateText = expiryDate?.let { formatExpiry(it) }
        // Within each kind, the case with a known date is listed first, so it wins over the
        // dateless wording. A lifetime license never shows a date, even if expiresAt is set.
        val validity = when {
            status.kind == ActivationLicenseState.Kind.TRIAL && dateText != null -> "Masa uji coba berakhir $dateText"
            status.kind == ActivationLicenseState.Kind.TRIAL -> "Masa uji coba sedang aktif"
            status.isLifetime -> "Berlaku tanpa batas waktu (Selamanya)"
            status.kind == ActivationLicenseState.Kind.VIP && dateText != null -> "Berlaku sampai $dateText"
            status.kind == ActivationLicenseState.Kind.VIP -> "Berlaku tanpa batas waktu"
            license != null && status.wasTrial && dateText != null -> "Masa uji coba berakhir $dateText"
            license != null && status.wasTrial -> "Masa uji coba telah berakhir"
            license != null && dateText != null -> "Langganan berakhir pada $dateText"
            license != null -> "Masa aktif langganan telah berakhir"
            else -> "Masa uji coba 3 hari aktif otomatis saat terhubung internet"
        }

        // Each painter is created once per composition and reused. statusIcon serves both the
        // banner and the status row.
        val statusIcon = painterResource(R.drawable.encrypted_24px)
        val planIcon = painterResource(R.drawable.movie_info_24px)
        val deviceIcon = painterResource(R.drawable.copy_all_24px)
        val referralIcon = painterResource(R.drawable.bookmark_star_24px)
        val checkIcon = painterResource(R.drawable.autorenew_24px)

        // One group holding six items in display order: banner, status, plan, device ID, referral
        // and re-check.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = stringResource(R.string.category_license),
                preferenceItems = persistentListOf(

                    // ── Full-width status banner ─────────────────────────────────
                    Preference.PreferenceItem.CustomPreference(
                        title = "",
                        content = {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                                    .background(
                                        color = statusColor.copy(alpha = 0.1f),
                                        shape = RoundedCornerShape(14.dp),
                                    )
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        painter = statusIcon,
                                        contentDescription = null,
                                        tint = statusColor,
                                        modifier = Modifier.size(28.dp),
                                    )
                                    Column(modifier = Modifier.padding(start = 12.dp)) {
                                        // The title takes the status colour while the body uses
                                        // the theme's onSurfaceVariant, so only the title and icon
                                        // change colour with the status.
                                        Text(
                                            text = statusTitle,
                                            color = statusColor,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(
                                            text = statusBody,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 13.sp,
                                            modifier = Modifier.padding(top = 2.dp),
                                        )
                                    }
                                }
                            }
                        },
                    ),

                    // ── Status check — opens the device-activation dialog ────────
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.pref_license_status_title),
                        summary = when {
                            // Unlike the banner, this summary checks the kind alone, so isLifetime
                            // and wasTrial do not affect it. Any kind other than the three named
                            // here falls through to the generic prompt.
                            status.kind == ActivationLicenseState.Kind.VIP -> "Lisensi VIP aktif."
                            status.kind == ActivationLicenseState.Kind.TRIAL -> "Masa uji coba sedang berjalan."
                            status.kind == ActivationLicenseState.Kind.FREE -> "Ketuk untuk aktivasi VIP dan buka 32+ sumber."
                            else -> "Ketuk untuk aktivasi lisensi."
                        },
                        icon = statusIcon,
                        onClick = {
                            (CommonActivity.activity as? MainActivity)?.showDeviceActivationDialog()
                        },
                    ),

                    // ── Plan / validity ──────────────────────────────────────────
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.pref_license_plan_title),
                        summary = "$planTypeText · $validity",
                        icon = planIcon,
                        onClick = {
                            // Same device-activation dialog as the status row.
                            (CommonActivity.activity as? MainActivity)?.showDeviceActivationDialog()
                        },
                    ),

                    // ── Device ID ────────────────────────────────────────────────
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.pref_license_device_id_title),
                        summary = "$deviceId\nTetap sama walau app di-uninstall atau diupdate. Ketuk untuk menyalin.",
                        icon = deviceIcon,
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            val clip = ClipData.newPlainText("Device ID", deviceId)
                            clipboard?.setPrimaryClip(clip)
                            CommonActivity.showToast(
                                copiedMessage,
                                Toast.LENGTH_SHORT,
                            )
                        },
                    ),

                    // ── Referral ─────────────────────────────────────────────────
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.pref_license_referral_title),
                        summary = referralCode?.let {
                            "Kode Anda: $it — bagikan ke teman. Ketuk untuk mengubah."
                        } ?: stringResource(R.string.pref_license_referral_summary),
                        icon = referralIcon,
                        onClick = {
                            CommonActivity.activity?.let {
                                // Opens the referral dialog on the current activity. Nothing
                                // happens when CommonActivity.activity is null.
                                ReferralDialog.show(it)
                            }
                        },
                    ),

                    // ── Re-check ─────────────────────────────────────────────────
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.pref_license_check_title),
                        summary = if (isChecking) {
                            "Sedang memeriksa..."
                        } else {
                            // While isChecking is true this summary is replaced by the in-progress
                            // text, which gives feedback in place of the normal description.
                            stringResource(R.string.pref_license_check_summary)
                        },
                        icon = checkIcon,
                        onClick = {
                            if (isChecking) return@TextPreference
                            isChecking = true

                            CommonActivity.showToast(
                                R.string.license_checking,
                                Toast.LENGTH_SHORT,
                            )

                            ioSafe {
                                // A throw from verify, or from the UI update that follows it,
                                // lands in the catch, which only resets isChecking so the row
                                // becomes clickable again.
                                try {
                                    // verify receives the composable's context captured when the
                                    // lambda was created.
                                    val response = LicenseManager.verify(context)

                                    // The state writes and the activity call are posted to the
                                    // main thread, since they touch Compose state and the UI.
                                    main {
                                        isChecking = false
                                        // LicenseManager.isLicensed is re-read after verify.
                                        // Changing this state recomposes the screen, and that
                                        // recomposition also re-reads cachedLicense and recomputes
                                        // every status text.
                                        isLicensedState = LicenseManager.isLicensed

                                        val activity = CommonActivity.activity
                                        if (activity is MainActivity) {
                                            // The verify response is forwarded only when the
                                            // current activity is a MainActivity; otherwise only
                                            // this screen's state is refreshed.
                                            activity.refreshLicenseFromSettings(response)
                                        }
                                    }
                                } catch (_: Throwable) {
                                    // On failure isLicensedState keeps its old value and no
                                    // activity refresh happens.
                                    main { isChecking = false }
                                }
                            }
                        },
                    ),
                ),
            ),
        )
    }

    /** "Sisa masa uji coba: ..." for the remaining trial time, or null if expired or unparseable. */
    private fun trialRemainingText(expiresAtIso: String?): String? {
        // A null or blank expiry gives no countdown.
        if (expiresAtIso.isNullOrBlank()) return null
        return try {
            // A string that Instant.parse rejects throws here and ends in the catch below, giving
            // null.
            val expiry = java.time.Instant.parse(expiresAtIso)
            val remaining = java.time.Duration.between(java.time.Instant.now(), expiry)
            // A zero or negative duration gives null, so an expired trial shows no countdown
            // prefix.
            if (remaining.isNegative || remaining.isZero) return null
            // Each unit is taken from the whole duration and reduced modulo the next unit. For
            // example, 2 days 5 h 30 min gives days 2, hours 53 % 24 = 5 and minutes 3330 % 60 =
            // 30.
            val days = remaining.toDays()
            val hours = remaining.toHours() % 24
            val mins = remaining.toMinutes() % 60
            // Only the two largest nonzero units are shown. For example, 2 days 5 h gives "2 hari
            // 5 jam", 3 h 15 min gives "3 jam 15 menit", and under a minute gives "0 menit".
            when {
                days > 0 -> "Sisa masa uji coba: $days hari $hours jam"
                hours > 0 -> "Sisa masa uji coba: $hours jam $mins menit"
                else -> "Sisa masa uji coba: $mins menit"
            }
        } catch (_: Throwable) {
            // Parse failures are swallowed, and the banner simply omits the countdown.
            null
        }
    }

    /**
     * Renders an ISO instant in the device's default time zone using Indonesian month
     * abbreviations. It never returns null, so the validity line always gets text when an expiry
     * exists.
     */
    private fun formatExpiry(raw: String): String {
        return try {
            val instant = java.time.Instant.parse(raw)
            // The pattern gives day, abbreviated month, year and 24-hour time, such as a day
            // number, a short month name, a four-digit year and then hours:minutes.
            val formatter = java.time.format.DateTimeFormatter.ofPattern(
                "d MMM yyyy, HH:mm",
                java.util.Locale("id", "ID"),
            ).withZone(java.time.ZoneId.systemDefault())
            // withZone is required because an Instant carries no zone, and the pattern's date and
            // hour fields cannot be formatted without one.
            formatter.format(instant)
        } catch (_: Throwable) {
            // On any parse or format failure the raw stored value is shown unchanged instead of an
            // error.
            raw
        }
    }
}
