package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.utils.UIHelper.dismissSafe
import java.io.File
import kotlin.jvm.internal.Ref

private fun downloadedApkOpener(
    progressDialog: Ref.ObjectRef<AlertDialog?>,
    activity: Activity,
    downloadedFile: File
) {
    // Dismissal comes before the liveness check, so the dialog is closed even when the activity is
    // finishing.
    progressDialog.element.dismissSafe(activity)
    if (activity.isFinishing || activity.isDestroyed) return
    InAppUpdater.openApk(activity, Uri.fromFile(downloadedFile))
}
