/*
 * Saves the application context in a static field during onCreate. The static helpers here can
 * then write to the DataStore and open links without a caller's context. Until that assignment,
 * every helper does nothing.
 */
package com.elvarex.cloudstream3

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.DataStore

/** The manifest's application: keeps the application context for code that has none. */
class CloudStreamApp : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /**
         * Null until the application's onCreate has run; written only there.
         */
        var context: Context? = null

        /** Stores [value] under [path] in the DataStore of the application context. */
        fun <T> setKey(path: String, value: T) {
            // The safe call turns the write into a silent no-op while context is still null.
            DataStore.run { context?.setKey(path, value) }
        }

        fun removeKey(path: String) {
            DataStore.run { context?.removeKey(path) }
        }

        /** Opens [url] in the browser, from the current activity when there is one. */
        fun openBrowser(url: String) {
            // Prefers the front activity, so the browser opens on top of it. Returns silently when
            // neither an activity nor a context exists.
            val from = CommonActivity.activity ?: context ?: return
            try {
                // NEW_TASK is required when starting an activity from a non-activity context. A
                // missing browser makes startActivity throw, and that is logged rather than
                // crashing.
                from.startActivity(
                    Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (t: Throwable) {
                logError(t)
            }
        }
    }
}
