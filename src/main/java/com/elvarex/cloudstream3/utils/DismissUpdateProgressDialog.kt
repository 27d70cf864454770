/*
 * Dismisses whichever dialog the shared ref holds; the element is nullable, so dismissSafe
 * receives null when no dialog was stored.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.utils.UIHelper.dismissSafe
import kotlin.jvm.internal.Ref

private fun dismissUpdateProgressDialog(progressDialog: Ref.ObjectRef<AlertDialog?>, activity: Activity) {
    progressDialog.element.dismissSafe(activity)
}
