/*
 * Verifies the device license and, on the main thread, either closes activation after refreshing
 * plugin and license state, or explains the failure.
 */
package com.elvarex.cloudstream3

import android.content.Intent
import android.widget.Toast
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.LicenseManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun DeviceActivationActivity.verifyTrial(scope: CoroutineScope) {
    val result = LicenseManager.verify(this)
    // An active license counts if the plan or tier is TRIAL, or the status is ACTIVE; for example,
    // active with plan PAID and status ACTIVE succeeds.
    val success = result.isActive && (
        result.planType.equals("TRIAL", ignoreCase = true) || 
        result.tier.equals("TRIAL", ignoreCase = true) ||
        result.status.equals("ACTIVE", ignoreCase = true)
    )

    scope.main {
        if (isFinishing || isDestroyed) return@main

        if (success) {
            CommonActivity.showToast("Uji Coba Gratis 3 Hari Berhasil Diaktifkan!", Toast.LENGTH_LONG)
            // Drops the cached repository snapshot before license state is applied and the home
            // screen reloads.
            PluginManager.invalidateRepoSnapshot()
            (CommonActivity.activity as? MainActivity)?.applyLicenseState(true)
            MainActivity.reloadHomeEvent.invoke(true)
            finish()
            // MainActivity is started only when this activity is the task root, since finishing it
            // would otherwise leave no screen.
            if (isTaskRoot) {
                startActivity(Intent(this@verifyTrial, MainActivity::class.java))
            }
        } else {
            // An EXPIRED status means this device already used its trial, so the license UI is
            // refreshed as well.
            if (result.status.equals("EXPIRED", ignoreCase = true)) {
                CommonActivity.showToast("Masa uji coba gratis untuk perangkat ini sudah pernah digunakan.", Toast.LENGTH_LONG)
                updateLicenseUiState()
            } else {
                CommonActivity.showToast("Gagal mengaktifkan uji coba gratis. Pastikan koneksi internet aktif.", Toast.LENGTH_SHORT)
            }
        }
    }
}
