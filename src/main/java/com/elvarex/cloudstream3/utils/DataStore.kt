/*
 * Stores values by key as JSON text in one private SharedPreferences file. setKey serialises a
 * value with the shared mapper, getKey parses it back into the reified type, and removeKey deletes
 * the entry.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.SharedPreferences
import com.elvarex.cloudstream3.mapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef

/** Values kept by key in one SharedPreferences file, each as its Jackson JSON text. */
object DataStore {
    private const val PREFERENCES_NAME = "rebuild_preference"

    fun getSharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The value stored under [path], or [defVal] when there is none or it does not parse. */
    inline fun <reified T> Context.getKey(path: String, defVal: T?): T? {
        // A missing key returns defVal without parsing anything.
        val text = getSharedPrefs(this).getString(path, null) ?: return defVal
        return try {
            mapper.readValue(text, jacksonTypeRef<T>())
        } catch (_: Throwable) {
            // Text written for a different type, or broken text, gives defVal instead of an
            // exception.
            defVal
        }
    }

    fun <T> Context.setKey(path: String, value: T) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        getSharedPrefs(this).edit().putString(path, mapper.writeValueAsString(value)).apply()
    }

    fun Context.removeKey(path: String) {
        // After removal, getKey returns its defVal for this path.
        getSharedPrefs(this).edit().remove(path).apply()
    }
}
