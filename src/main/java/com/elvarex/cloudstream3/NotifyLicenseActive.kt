package com.elvarex.cloudstream3

import android.widget.Toast

/** Shows the license-active toast and closes the activation screen if it is showing. */
fun notifyLicenseActiveIfShowing() {
    // Does nothing, not even the toast, when the screen is not showing.
    if (!DeviceActivationActivity.isShowing()) return
    CommonActivity.showToast(R.string.license_active_toast, Toast.LENGTH_SHORT)
    DeviceActivationActivity.dismissIfShowing()
}
