/*
 * Small helpers for dialogs and notification channels.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

object AppContextUtils {
    /** Focuses the positive button, else the negative one (for a remote control). */
    fun AlertDialog.setDefaultFocus() {
        (getButton(DialogInterface.BUTTON_POSITIVE) ?: getButton(DialogInterface.BUTTON_NEGATIVE))
            ?.requestFocus()
    }

    /**
     * Registers a channel with default importance. Calling it again with the same id updates only
     * its name and description, and before Android 8 NotificationManagerCompat does nothing.
     */
    fun createNotificationChannel(context: Context, id: String, name: String, description: String) {
        val channel = NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(name)
            .setDescription(description)
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }
}
