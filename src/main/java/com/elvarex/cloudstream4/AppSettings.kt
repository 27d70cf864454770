/*
 * Gives typed access to settings in the default SharedPreferences. AppPreference ties a key and a
 * default to a typed read and write. AppSettings creates its preferences through the int, bool,
 * string and stringSet factories and groups them in inner classes. No value is cached: every get()
 * reads prefs, so several AppSettings instances always agree. changes() turns preference updates
 * into a Flow.
 */
package com.elvarex.cloudstream4

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.TvType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * One setting kept in the default SharedPreferences under [key]; [default] is returned while
 * nothing is stored.
 */
class AppPreference<T>(
    private val prefs: SharedPreferences,
    val key: String,
    val default: T,
    private val read: SharedPreferences.(String, T) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> Unit,
) {
    fun get(): T = prefs.read(key, default)

    /**
     * apply() updates memory at once, so a get() right after set() already sees the new value.
     */
    fun set(value: T) = prefs.edit().apply { write(key, value) }.apply()

    /** The current value, then every value stored after it. */
    fun changes(): Flow<T> = callbackFlow {
        // The listener fires for every key and is filtered here. It re-reads through get(), so a
        // removed key reports the default.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) trySend(get())
        }
        // The listener is registered before the first send, so a change made in between is not
        // lost.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(get())
        // The listener is removed when the collector cancels or completes.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}

/** The app's settings, grouped as the settings screens show them. */
class AppSettings(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    private fun int(key: String, default: Int) =
        AppPreference(prefs, key, default, { k, d -> getInt(k, d) }, { k, v -> putInt(k, v) })

    private fun bool(key: String, default: Boolean) =
        AppPreference(prefs, key, default, { k, d -> getBoolean(k, d) }, { k, v -> putBoolean(k, v) })

    /**
     * Falls back to the default if getString returns null.
     */
    private fun string(key: String, default: String) =
        AppPreference(prefs, key, default, { k, d -> getString(k, d) ?: d }, { k, v -> putString(k, v) })

    /**
     * The set is copied because the one SharedPreferences returns must not be modified.
     */
    private fun stringSet(key: String, default: Set<String>) = AppPreference(
        prefs, key, default, { k, d -> getStringSet(k, d)?.toSet() ?: d }, { k, v -> putStringSet(k, v) }
    )

    /**
     * Inner classes, so that the factories use the outer prefs.
     */
    inner class General {
        /** Language code of the app, blank for the device's language. */
        val locale = string("app_locale", "")
        val parallelDownloads = int("parallel_downloads", 3)
        val concurrentConnections = int("concurrent_connections", 3)
        /** Index into R.array.dns_pref_values: 0 is the system resolver. */
        val dns = int("dns_pref", 0)
        val jsdelivrProxy = bool("jsdelivr_proxy", false)
        // The odd property name stands as is; only the key string is stored.
        val batterOptimization = bool("battery_optimization", true)
        /** The picked folder's URI, and the path shown for it. */
        val downloadPath = string("download_path", "")
        val downloadPathVisual = string("download_path_visual", "")
    }

    inner class Provider {
        val extensionLanguages = stringSet("provider_languages", setOf("universal"))
        /** TvType ordinals as strings. */
        val preferredMedia = stringSet(
            "preferred_media",
            setOf(TvType.Movie.ordinal.toString(), TvType.TvSeries.ordinal.toString())
        )
    }

    inner class Ui {
        /** 0 dark, 1 light, 2 as the system. */
        val theme = int("app_theme", 0)
        /** ARGB of the primary color. */
        val primaryColor = int("primary_color", 0xFF3D50FA.toInt())
        /** -1 detected, 0 phone, 1 TV, 2 emulator (DeviceLayout.layoutToFlag). */
        val layout = int("app_layout", -1)
    }

    /**
     * Groups are built per AppSettings instance, which creates every AppPreference object eagerly.
     */
    val general = General()
    val provider = Provider()
    val ui = Ui()
}

@Composable
fun rememberAppSettings(): AppSettings {
    val context = LocalContext.current
    // The same instance is kept across recompositions and rebuilt only when the context changes.
    return remember(context) { AppSettings(context) }
}
