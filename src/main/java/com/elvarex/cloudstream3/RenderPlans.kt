/*
 * Marks plans as loaded whether or not the list arrived, shows either the plan cards or the error
 * layout, and then refreshes the wizard step views from orderState.
 */
package com.elvarex.cloudstream3

import androidx.core.view.isVisible
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseSync
import com.elvarex.cloudstream3.utils.GuestPlanOption
import com.elvarex.cloudstream3.utils.LicenseManager

/** Renders plan cards on the package step, or the error state when no plans were loaded. */
internal fun DeviceActivationActivity.renderPlans(plans: List<GuestPlanOption>?) {
    if (isFinishing || isDestroyed) return
    binder.plansLoadingBar.isVisible = false
    orderState.plansLoaded = true
    // A null list and an empty list both count as a failed load.
    orderState.plansLoadFailed = plans.isNullOrEmpty()
    if (plans.isNullOrEmpty()) {
        binder.plansContainer.isVisible = false
        binder.plansErrorLayout?.isVisible = true
        binder.plansErrorText.isVisible = true
        binder.plansErrorText.text = "Gagal memuat paket dari server. Silakan periksa koneksi atau coba lagi."
    } else {
        binder.renderPlanCards(
            plans,
            orderState.selectedPlan,
        ) { option, card -> onPlanClicked(option, card) }
    }
    // Runs after both branches, so the step views always get the new loaded and failed flags along
    // with the current trial state from the cached license.
    binder.updateStepViews(
        orderState.wizardStep,
        orderState.plansLoaded,
        orderState.plansLoadFailed,
        ActivationLicenseSync.isTrialActive(LicenseManager.cachedLicense),
    )
}
