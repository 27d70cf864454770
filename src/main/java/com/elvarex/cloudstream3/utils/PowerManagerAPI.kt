/*
 * Checks whether Android battery optimization applies to the package in PACKAGE_NAME and opens the
 * system prompt to exempt it, with both calls treating devices below API 23 as unrestricted.
 */
package com.elvarex.cloudstream3.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.net.toUri

private const val PACKAGE_NAME = "com.jetstream"
private const val TAG = "PowerManagerAPI"

object BatteryOptimizationChecker {
    /** True while the system's battery optimization applies to the app. */
    fun isAppRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        // If the power service is unavailable, the app is reported as unrestricted rather than
        // failing.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return !powerManager.isIgnoringBatteryOptimizations(PACKAGE_NAME)
    }

    /** Opens the system's request to let the app ignore battery optimization. */
    @SuppressLint("BatteryLife")
    fun showRequestIgnoreBatteryOptDialog(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:$PACKAGE_NAME".toUri())
            // Starting an activity from a non-Activity context throws unless
            // FLAG_ACTIVITY_NEW_TASK is set.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (t: Throwable) {
            // Failures, such as no activity handling this settings action, are only logged, so the
            // caller gets no signal.
            Log.e(TAG, "Battery optimization request failed", t)
        }
    }
}
