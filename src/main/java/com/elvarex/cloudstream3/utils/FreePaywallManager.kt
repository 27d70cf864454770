/*
 * Decides whether a free-tier paywall should appear, using a remote on/off switch and a minimum
 * gap in hours between showings, both kept in private SharedPreferences. refreshConfig fetches the
 * remote settings, clamps the interval to 0–168 hours, stores them and returns the cached view.
 * shouldShow reads only that cache plus the time markShown last stored, so until refreshConfig has
 * saved something it uses the defaults of enabled and one hour.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.SharedPreferences
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mvvm.logError

object FreePaywallManager {
    data class Config(
        val enabled: Boolean,
        val intervalHours: Long
    )

    private const val PREFS = "jetstream_free_paywall"
    private const val KEY_LAST_SHOWN = "free_paywall_last_shown"
    private const val KEY_CACHED_ENABLED = "free_paywall_enabled"
    private const val KEY_CACHED_INTERVAL = "free_paywall_interval_hours"
    const val DEFAULT_INTERVAL_HOURS = 1L
    /** 0 means no rate limit. */
    const val MIN_INTERVAL_HOURS = 0L
    private const val MAX_INTERVAL_HOURS = 24L * 7L
    val PAYWALL_CONFIG_URL: String
        get() = JetstreamEndpoints.LICENSE_PAYWALL_CONFIG

    suspend fun refreshConfig(context: Context): Config {
        val remote = try {
            // Any fetch or parse exception becomes null, so the stored values stay as they were
            // and the cached result is still returned.
            app.get(PAYWALL_CONFIG_URL, timeout = 10).parsedSafe<PaywallConfigResponse>()
        } catch (t: Throwable) {
            logError(t)
            null
        }

        remote?.let {
            // Clamped, so 500 becomes 168 and -3 becomes 0; a missing interval keeps the stored
            // one, while a missing enabled flag is stored as true.
            val interval = it.intervalHours
                ?.toLong()
                ?.coerceIn(MIN_INTERVAL_HOURS, MAX_INTERVAL_HOURS)
            try {
                prefs(context).edit()
                    .putBoolean(KEY_CACHED_ENABLED, it.enabled ?: true)
                    .apply {
                        if (interval != null) putLong(KEY_CACHED_INTERVAL, interval)
                    }
                    .apply()
            } catch (t: Throwable) {
                logError(t)
            }
        }

        return cachedConfig(context)
    }

    fun cachedConfig(context: Context): Config {
        return try {
            val prefs = prefs(context)
            Config(
                enabled = prefs.getBoolean(KEY_CACHED_ENABLED, true),
                intervalHours = prefs.getLong(KEY_CACHED_INTERVAL, DEFAULT_INTERVAL_HOURS)
                    .coerceIn(MIN_INTERVAL_HOURS, MAX_INTERVAL_HOURS),
            )
        } catch (t: Throwable) {
            Config(enabled = true, intervalHours = DEFAULT_INTERVAL_HOURS)
        }
    }

    fun shouldShow(context: Context): Boolean {
        val config = cachedConfig(context)
        if (!config.enabled) return false

        // 0 hours means the paywall is not rate-limited.
        if (config.intervalHours <= 0L) return true

        val lastShown = lastShownAt(context)
        if (lastShown <= 0L) return true

        val elapsed = System.currentTimeMillis() - lastShown
        // A last-shown time in the future, as after a clock change, shows the paywall at once.
        if (elapsed < 0L) return true

        // For 3 hours: 3 × 3,600,000 = 10,800,000 ms; the 168-hour cap keeps this far from
        // overflow.
        val windowMs = config.intervalHours * 60L * 60L * 1000L
        return elapsed >= windowMs
    }

    fun lastShownAt(context: Context): Long {
        return try {
            prefs(context).getLong(KEY_LAST_SHOWN, 0L)
        } catch (t: Throwable) {
            // A read failure counts as never shown, so shouldShow returns true.
            0L
        }
    }

    fun markShown(context: Context) {
        try {
            prefs(context).edit()
                .putLong(KEY_LAST_SHOWN, System.currentTimeMillis())
                .apply()
        } catch (t: Throwable) {
            logError(t)
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
