package com.elvarex.cloudstream3

import android.widget.Toast
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the result of a license check onto the activity.
 *
 *  1. **Trial welcome popup** when the result is an active trial.
 *  2. **Background plugin load** for the paid / trial path, then push
 *     the `reloadHomeEvent` so the Home tab re‑renders.
 *
 * Any other result locks the app and shows the lock dialog.
 */
internal class LicenseStateUpdate(
    private val activity: MainActivity,
    private val response: LicenseResponse,
    private val scope: CoroutineScope,
) : Runnable {

    override fun run() {
        // Reset the in-progress flag before branching, so it is cleared for every result.
        activity.isCheckingLicense.set(false)
        // A trial needs an active response; either planType or status may carry "TRIAL", matched
        // in any case.
        val isTrial =
            response.isActive &&
            (response.planType.equals("TRIAL", ignoreCase = true) ||
                response.status.equals("TRIAL", ignoreCase = true))

        /* Paid plan: active and neither free, expired nor a trial. */
        val entitled =
            response.isActive &&
            response.planType != "FREE" &&
            response.status != "FREE" &&
            response.status != "EXPIRED" &&
            response.status != "NETWORK_ERROR" &&
            !isTrial

        /* Full app access: paid plan OR active trial. */
        val entitledAccess = isTrial || entitled
        // Runs for every result, whether access is granted or not.
        PluginManager.invalidateRepoSnapshot()

        if (entitledAccess) {
            /* Dismiss any lock gate that is still showing. */
            activity.lockDialog?.dismiss()
            activity.lockDialog = null
            DeviceActivationActivity.dismissIfShowing()
            /* Skip the "License active" toast when a Trial Welcome popup
             * will appear. Paid-plan unlocks still get the toast. */
            if (isTrial) {
                activity.maybeShowTrialWelcome(response)
            } else {
                CommonActivity.showToast(R.string.license_active_toast, Toast.LENGTH_SHORT)
            }
            activity.applyLicenseState(true)

            /* Background plugin load:
             * - reload plugins (so newly-entitled services become live)
             * - push a Home-tab refresh */
            scope.ioSafe {
                try {
                    // A failure here is logged and skips the Home refresh, but access stays
                    // unlocked because applyLicenseState(true) has already run.
                    PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(
                        activity,
                        AutoDownloadMode.All
                    )
                    /* Re-apply the license filter to the loaded APIs. */
                    activity.applyApisLicenseFilter()
                    // The Home reload event is fired on the main thread after the filter is
                    // applied.
                    main {
                        MainActivity.reloadHomeEvent.invoke(false)
                    }
                } catch (e: Exception) {
                    logError(e)
                }
            }
        } else {
            /* A NETWORK_ERROR while LicenseManager still holds a valid
             * license leaves the UI as it is. */
            if (response.status != "NETWORK_ERROR" || !LicenseManager.isLicensed) {
                /* Lock the app and show the lock dialog. */
                activity.applyLicenseState(false)
                // Reached for inactive, FREE or EXPIRED results, and for NETWORK_ERROR only when
                // LicenseManager holds no license.
                activity.showLockDialog(response)
            }
        }
    }
}
