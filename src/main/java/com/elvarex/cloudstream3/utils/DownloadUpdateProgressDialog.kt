/*
 * Builds and shows a non-cancelable progress dialog for an update download, and hands its progress
 * bar, progress text, speed text and the dialog itself back through shared Ref holders so other
 * functions can fill them in and later dismiss it. The cancel button only sets the shared
 * AtomicBoolean and closes the dialog; stopping the download is left to whatever code reads that
 * flag.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

/** Shows the update download progress dialog and stores its views in the given refs. */
private fun downloadUpdateProgressDialog(
    activity: Activity,
    progressBar: Ref.ObjectRef<ProgressBar?>,
    progressText: Ref.ObjectRef<TextView?>,
    speedText: Ref.ObjectRef<TextView?>,
    progressDialog: Ref.ObjectRef<AlertDialog?>,
    isCancelled: AtomicBoolean
) {
    // When the activity is going away nothing is built and every ref keeps its previous value.
    if (activity.isFinishing || activity.isDestroyed) return
    try {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        progressBar.element = view.findViewById(R.id.update_progress_bar)
        progressText.element = view.findViewById(R.id.update_progress_text)
        speedText.element = view.findViewById(R.id.update_speed_text)
        val dialog = AlertDialog.Builder(activity, R.style.AlertDialogCustom)
            .setTitle(R.string.update_notification_downloading)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                isCancelled.set(true)
                dialogInterface.dismiss()
            }
            .create()
        dialog.show()
        dialog.setDefaultFocus()
        // The dialog ref is written only after show() returns, so if an earlier step throws it
        // keeps its old value even though the view refs may already be filled.
        progressDialog.element = dialog
    } catch (t: Throwable) {
        // Failures are logged and swallowed, and the caller gets no signal that no dialog is
        // showing.
        logError(t)
    }
}
