/*
 * Tracks the activity in front and shows toasts from any thread. Without an activity it uses the
 * application context, and with no context at all it shows nothing. The resource overload resolves
 * the string and hands it to the text version.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.elvarex.cloudstream3.mvvm.logError

/** The activity in front (MainActivity sets and clears it) and the app's toasts. */
object CommonActivity {
    /**
     * Volatile so that threads calling showToast see the UI thread's latest assignment.
     */
    @Volatile
    var activity: Activity? = null

    /** Shows [message] on the UI thread, on the activity, else on the application context. */
    fun showToast(message: String?, duration: Int? = null) {
        // A null message shows nothing and needs no context.
        if (message == null) return
        val context = activity ?: CloudStreamApp.context ?: return
        val show = Runnable {
            try {
                Toast.makeText(context, message, duration ?: Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
                logError(t)
            }
        }
        // Toasts are created on the main looper. On the main thread the toast runs at once; on any
        // other thread it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run()
        else Handler(Looper.getMainLooper()).post(show)
    }

    fun showToast(@StringRes message: Int, duration: Int? = null) {
        val context = activity ?: CloudStreamApp.context ?: return
        showToast(context.getString(message), duration)
    }
}
