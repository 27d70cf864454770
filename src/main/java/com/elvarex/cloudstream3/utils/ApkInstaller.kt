/*
 * Holds at most one downloaded APK waiting to be installed. startInstallation clears the slot
 * before opening the system installer through InAppUpdater.openApk.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.net.Uri
import java.io.File

object ApkInstaller {
    /** A downloaded update whose install has not started yet. */
    @Volatile
    var delayedInstaller: DelayedInstaller? = null

    class DelayedInstaller(private val context: Context, private val apk: File) {
        /** Opens the system installer on the APK; false if it could not be opened. */
        fun startInstallation(): Boolean {
            // The slot is cleared first, so a pending install is used once even when opening
            // fails.
            delayedInstaller = null
            // Returns false when the file no longer exists or openApk returns null.
            return apk.exists() && InAppUpdater.openApk(context, Uri.fromFile(apk)) != null
        }
    }
}
