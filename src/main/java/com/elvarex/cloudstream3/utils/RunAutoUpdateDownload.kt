/*
 * Downloads the update from its URL and shows a long download-failed toast on the UI thread when
 * that fails.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.widget.Toast
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.utils.InAppUpdater.downloadUpdate

internal suspend fun runAutoUpdateDownload(activity: Activity, update: InAppUpdater.Update) {
    // A missing URL makes the comparison false, so it is treated as a failed download.
    val success = update.updateURL?.let { activity.downloadUpdate(it) } == true
    if (!success) {
        activity.runOnUiThread {
            CommonActivity.showToast(R.string.download_failed, Toast.LENGTH_LONG)
        }
    }
}
