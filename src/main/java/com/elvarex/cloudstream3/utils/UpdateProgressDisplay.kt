/*
 * Pushes the latest download progress into the views held by the shared refs, skipping each ref
 * that is null and doing nothing once the activity is finishing or destroyed.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Updates the progress views; the bar is indeterminate when the content length is unknown. */
private fun updateProgressDisplay(
    activity: Activity,
    progressBar: Ref.ObjectRef<ProgressBar?>,
    progressText: Ref.ObjectRef<TextView?>,
    progressString: String,
    speedText: Ref.ObjectRef<TextView?>,
    speedString: String,
    contentLength: Long,
    progressPercent: Int
) {
    if (activity.isFinishing || activity.isDestroyed) return
    progressBar.element?.apply {
        // A content length of zero or less means the size is unknown, so progressPercent is
        // ignored.
        if (contentLength > 0L) {
            isIndeterminate = false
            progress = progressPercent
        } else {
            isIndeterminate = true
        }
    }
    progressText.element?.text = progressString
    speedText.element?.text = speedString
}
