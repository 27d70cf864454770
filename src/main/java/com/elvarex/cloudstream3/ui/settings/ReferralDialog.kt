/*
 * Shows a one-time referral dialog and records in DataStore that it has been handled, so
 * isEligible returns false afterwards. show inflates the layout, builds an AlertDialog and wires
 * three buttons: skip dismisses, one fetches this device's own code from GuestPaymentApi and
 * offers to copy it, and submit sends a friend's code. Network calls run inside ioSafe, and UI
 * updates return through main. Dismissal and each failure to inflate, create or show the dialog
 * call markShown, so callers can check isEligible before calling show.
 */
package com.elvarex.cloudstream3.ui.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity.showToast
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.LicenseManager

object ReferralDialog {
    /**
     * A stored true means the dialog was dismissed or failed to appear, whether or not any code
     * was submitted.
     */
    const val HAS_DONE_REFERRAL_KEY = "HAS_DONE_REFERRAL_ENTRY"

    /**
     * Any missing context or read error yields false, so the dialog is suppressed rather than
     * shown. Example: key absent, getKey returns the default false, and !false makes the device
     * eligible.
     */
    fun isEligible(context: Context? = null): Boolean = runCatching {
        val ctx = context ?: CloudStreamApp.context ?: return false
        val shown = runCatching { with(DataStore) { ctx.getKey(HAS_DONE_REFERRAL_KEY, false) } ?: false }.getOrDefault(false)
        !shown
    }.getOrDefault(false)

    fun markShown(context: Context? = null) {
        runCatching {
            val ctx = context ?: CloudStreamApp.context
            // Uses the DataStore extension when a context exists and falls back to
            // CloudStreamApp.setKey when ctx is null. Errors are swallowed by the outer
            // runCatching.
            ctx?.let { with(DataStore) { it.setKey(HAS_DONE_REFERRAL_KEY, true) } }
                ?: CloudStreamApp.setKey(HAS_DONE_REFERRAL_KEY, true)
        }
    }

    fun show(activity: Activity) {
        runCatching {
            // Returning here skips markShown, so eligibility stays true and the dialog can be
            // offered again later.
            if (activity.isFinishing || activity.isDestroyed) return
            // Falls back to "UNKNOWN" so both buttons still send some device id to the API.
            val deviceId = runCatching { LicenseManager.getDeviceId(activity) }.getOrElse { logError(it); "UNKNOWN" }
            val deviceName = runCatching {
                (Build.MANUFACTURER + " " + Build.MODEL).trim()
            }.getOrDefault("")

            // Marking the dialog shown on inflation failure makes later isEligible calls return
            // false.
            val dialogView = runCatching { activity.layoutInflater.inflate(R.layout.dialog_referral_code, null) }
                .getOrElse { logError(it); markShown(activity); return }

            val friendInput = dialogView.findViewById<EditText>(R.id.referralFriendCodeInput)

            val dialog = runCatching {
                AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create()
            }.getOrElse { logError(it); markShown(activity); return }

            runCatching { dialog.window?.setBackgroundDrawableResource(android.R.color.transparent) }
                .onFailure { logError(it) }

            // Setting cancelable to true means back presses, skip and a successful submit all end
            // in dismiss, so this single listener covers each exit path.
            dialog.setOnDismissListener { markShown(activity) }

            dialogView.findViewById<View>(R.id.referralSkipBtn)?.setOnClickListener {
                runCatching { dialog.dismiss() }.onFailure { logError(it) }
            }

            // Fetches this device's own referral code and shows it.
            dialogView.findViewById<View>(R.id.referralOpenSiteBtn)?.setOnClickListener { v ->
                v.isEnabled = false
                // The button stays disabled until the fetch finishes, which prevents overlapping
                // requests; main re-enables it.
                ioSafe {
                    val codeVal = runCatching { GuestPaymentApi.fetchMyReferralCode(deviceId) }.getOrElse { logError(it); null }
                    main {
                        runCatching {
                            v.isEnabled = true
                            // A fetch exception produces null, so both failure and a blank code
                            // lead to the not-available toast.
                            if (!codeVal.isNullOrBlank()) {
                                AlertDialog.Builder(activity)
                                    .setTitle("Kode Referral Anda")
                                    .setMessage("Bagikan kode ini ke teman. Saat mereka memasukkan kode tersebut di perangkatnya, pembelian VIP Anda akan dapat credited.")
                                    .setPositiveButton("Salin") { _, _ -> runCatching { val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as? ClipboardManager
                                    val cl = ClipData.newPlainText("Referral", codeVal)
                                    cm?.setPrimaryClip(cl); showToast("Kode disalin: $codeVal", Toast.LENGTH_SHORT) }.onFailure { logError(it) } }
                                    .setNegativeButton("Tutup", null)
                                    .show()
                            } else showToast("Kode referral belum tersedia.", Toast.LENGTH_SHORT)
                        }.onFailure { logError(it) }
                    }
                }
            }

            // Submits a friend's referral code.
            dialogView.findViewById<View>(R.id.referralSubmitBtn)?.setOnClickListener { v ->
                val submitted = friendInput?.text?.toString()?.trim()?.uppercase() ?: ""
                // Example: " ab12c " becomes "AB12C" and passes, while "AB12" sets an error on the
                // field and sends nothing.
                if (submitted.length != 5) {
                    friendInput?.error = "Kode harus 5 karakter"
                    return@setOnClickListener
                }
                v.isEnabled = false
                ioSafe {
                    // A thrown exception counts as a rejection, just like a false reply.
                    val ok = runCatching { GuestPaymentApi.submitFriendCode(deviceId, submitted, deviceName) }.getOrElse { logError(it); false }
                    main {
                        runCatching {
                            v.isEnabled = true
                            if (ok) {
                                showToast("Kode referral berhasil disimpan!", Toast.LENGTH_SHORT)
                                // Dismissing triggers markShown through the listener. On rejection
                                // the dialog stays open so the user can try another code.
                                dialog.dismiss()
                            } else showToast("Kode referral tidak valid atau sudah digunakan.", Toast.LENGTH_SHORT)
                        }.onFailure { logError(it) }
                    }
                }
            }

            // A failure to show is also marked as shown, so isEligible stops offering the dialog.
            runCatching { dialog.show() }
                .onFailure { logError(it); markShown(activity) }
        }.onFailure { logError(it); markShown(activity) }
    }
}
