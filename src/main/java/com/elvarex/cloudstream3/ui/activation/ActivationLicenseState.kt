/*
 * Turns a possibly null license response plus a separate licensed flag into one immutable state.
 * The state sorts the user into trial, VIP, free or unregistered, and exposes badge text and
 * expiry helpers derived from that kind. Only the companion factory chooses the kind and the
 * unlock flag. The getters just read the stored fields.
 */
package com.elvarex.cloudstream3.ui.activation

import com.elvarex.cloudstream3.utils.LicenseResponse

/**
 * JetStream VIP activation state derived from [LicenseResponse].
 */
data class ActivationLicenseState(
    val kind: Kind,
    val isUnlocked: Boolean,
    val planType: String?,
    val status: String?,
    val tier: String?,
    val expiresAt: String?,
    val trialProvider: String?,
    val wasTrial: Boolean = false,
    val isExpired: Boolean = false,
) {
    enum class Kind {
        TRIAL,
        VIP,
        FREE,
        UNREGISTERED,
    }

    val badgeText: String
        get() = when (kind) {
            Kind.TRIAL -> "TRIAL AKTIF"
            Kind.VIP -> "VIP AKTIF"
            // An ended period is worded differently depending on whether the user ever had a
            // trial, so wasTrial decides between the two expired messages.
            Kind.FREE -> if (wasTrial) "MASA UJI COBA BERAKHIR" else "LANGGANAN BERAKHIR"
            Kind.UNREGISTERED -> "BELUM TERDAFTAR"
        }

    /**
     * A VIP with no expiry date counts as lifetime, and so does one whose plan type contains
     * "LIFETIME" in any case. For example, planType "vip_lifetime" with an expiry date set still
     * gives true.
     */
    val isLifetime: Boolean
        get() = kind == Kind.VIP &&
            (expiresAt.isNullOrBlank() || planType?.contains("LIFETIME", true) == true)

    val hasExpiry: Boolean
        get() = !expiresAt.isNullOrBlank()

    companion object {
        fun from(license: LicenseResponse?, isLicensed: Boolean): ActivationLicenseState {
            if (license == null) {
                return ActivationLicenseState(
                    kind = Kind.UNREGISTERED,
                    isUnlocked = false,
                    planType = null,
                    status = null,
                    tier = null,
                    expiresAt = null,
                    trialProvider = null,
                )
            }

            // A FREE plan or status is never treated as a trial.
            val isTrial = !license.planType.equals("FREE", true) &&
                !license.status.equals("FREE", true) &&
                (license.planType.equals("TRIAL", true) ||
                    license.status.equals("TRIAL", true) ||
                    license.tier.equals("TRIAL", true))
            // The response's own wasTrial flag keeps trial history after the current fields stop
            // reporting a trial.
            val wasTrial = license.wasTrial || isTrial

            val pastExpiry = ActivationFormat.isPastExpiry(license.expiresAt)

            // Trial checks come before isLicensed, so a licensed trial still shows TRIAL. An
            // expired trial becomes FREE whatever isLicensed says. Example: isTrial true,
            // pastExpiry false, isLicensed false gives TRIAL.
            val kind = when {
                isTrial && pastExpiry -> Kind.FREE
                isTrial -> Kind.TRIAL
                isLicensed && !pastExpiry -> Kind.VIP
                else -> Kind.FREE
            }

            // Unlocking needs isLicensed as well, so a TRIAL built with isLicensed false is shown
            // as a trial but stays locked.
            return ActivationLicenseState(
                kind = kind,
                isUnlocked = isLicensed && kind != Kind.FREE,
                planType = license.planType,
                status = license.status,
                tier = license.tier,
                expiresAt = license.expiresAt,
                trialProvider = license.trialProvider,
                wasTrial = wasTrial,
                isExpired = pastExpiry,
            )
        }
    }
}
