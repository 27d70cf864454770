/*
 * Checks whether a license is an active trial or an active paid VIP, and applies a VIP activation
 * across the app. Applying one first writes a synthetic active VIP response into the license
 * manager and invalidates the plugin repo snapshot. A background job then re-verifies, downloads
 * missing plugins and refreshes the UI. Separately, the current main activity is switched to
 * licensed at once.
 */
package com.elvarex.cloudstream3.ui.activation

import android.app.Activity

import com.elvarex.cloudstream3.AutoDownloadMode
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse

object ActivationLicenseSync {

    fun isTrialActive(license: LicenseResponse?): Boolean {
        if (license == null) return false
        val isTrial =
            license.planType.equals("TRIAL", true) ||
                license.status.equals("TRIAL", true) ||
                license.tier.equals("TRIAL", true)
        // A trial counts as expired if either the status or the plan type says EXPIRED, or if the
        // expiry date has passed. A null expiry is never past.
        val isExpired =
            license.status.equals("EXPIRED", true) ||
                license.planType.equals("EXPIRED", true) ||
                (license.expiresAt != null && ActivationFormat.isPastExpiry(license.expiresAt))
        return isTrial && license.isActive && !isExpired
    }

    /**
     * The FREE comparisons are case-sensitive, while the TRIAL ones ignore case. With a null
     * license every plan check passes, so the result equals isLicensed.
     */
    fun isPaidVipActive(license: LicenseResponse?, isLicensed: Boolean): Boolean =
        (isLicensed || license?.isActive == true) &&
            license?.planType != "FREE" &&
            license?.status != "FREE" &&
            !license?.planType.equals("TRIAL", true) &&
            !license?.status.equals("TRIAL", true)

    /**
     * Apply VIP state and download plugins.
     */
    fun applyVipLicense(
        activity: Activity,
        deviceId: String,
        expiresAt: String?,
        repoUrl: String? = null,
    ) {
        // When no repo is passed, the repo URL of the currently cached license is reused.
        val effectiveRepo = repoUrl ?: LicenseManager.cachedLicense?.repoUrl
        val response = LicenseResponse(
            status = "ACTIVE",
            isActive = true,
            planType = "VIP",
            deviceId = deviceId,
            tier = "VIP",
            expiresAt = expiresAt,
            repoUrl = effectiveRepo,
            message = "Lisensi JetStream aktif! Semua 32+ sumber terbuka penuh.",
        )
        LicenseManager.updateLicenseState(response)
        // The snapshot is invalidated right after the cached state changes, so plugin code rereads
        // the repo for the new license.
        PluginManager.invalidateRepoSnapshot()
        ioSafe {
            try {
                LicenseManager.verify(activity)
                // The snapshot is invalidated again after verify, so the download step reads repo
                // state as it stands after verification.
                PluginManager.invalidateRepoSnapshot()
                // If the current activity is not a MainActivity, the passed activity hosts the
                // download, and the later UI refresh is skipped.
                val mainAct = CommonActivity.activity as? MainActivity
                PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(
                    mainAct ?: activity,
                    AutoDownloadMode.All
                )
                // Refresh license state and home on the UI thread.
                main {
                    mainAct?.applyLicenseState(isLicensed = true)
                    MainActivity.reloadHomeEvent.invoke(true)
                }
            } catch (e: Throwable) {
                // Failures are only logged. The immediate UI update below is queued regardless of
                // the outcome.
                logError(e)
            }
        }
        (CommonActivity.activity as? MainActivity)?.let { main ->
            main.runOnUiThread {
                // This runs without waiting for verification, so the UI shows VIP immediately. The
                // background path refreshes it again once plugins finish loading.
                main.applyLicenseState(isLicensed = true)
                MainActivity.reloadHomeEvent.invoke(true)
            }
        }
    }
}
