/*
 * Persists the last entered Telegram username in private SharedPreferences and reads it back,
 * normalizing it only on read.
 */
package com.elvarex.cloudstream3.ui.activation

import android.content.Context

/**
 * Хранит последний введённый Telegram-ник в SharedPreferences.
 */
object ActivationTelegramStorage {

    const val PREFS_NAME = "jetstream_payment_prefs"
    const val KEY_USERNAME = "telegram_username"

    fun load(context: Context): String? {
        // A missing key returns null early, so normalization runs only on a stored value.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USERNAME, null) ?: return null
        return ActivationFormat.normalizeTelegramUsername(raw)
    }

    /** Сохраняет ник как есть; пустая строка / null очищает ключ. */
    fun save(context: Context, username: String?) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // The raw value is stored, so normalization happens on every load. apply writes the change
        // asynchronously.
        if (username.isNullOrBlank()) editor.remove(KEY_USERNAME) else editor.putString(KEY_USERNAME, username)
        editor.apply()
    }
}
