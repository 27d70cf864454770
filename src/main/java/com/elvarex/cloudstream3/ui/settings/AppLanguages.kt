/*
 * Supplies the settings' language list and its labels. nameNextToFlagEmoji puts a flag built from
 * the code's country part before the language name. getCurrentLocale returns the language stored
 * in settings, or the device's first locale tag when that setting is blank.
 */
package com.elvarex.cloudstream3.ui.settings

import android.content.Context
import androidx.core.os.ConfigurationCompat
import com.elvarex.cloudstream4.AppSettings

/** The languages the app is written in: name to language code. */
val appLanguages = listOf(
    "Bahasa Indonesia" to "id",
    "English" to "en",
)

/** "🇮🇩 Bahasa Indonesia" for ("Bahasa Indonesia", "id"); English shows the British flag. */
fun Pair<String, String>.nameNextToFlagEmoji(): String {
    // substringAfter returns the whole code when there is no '-', so "id" gives "ID" and "pt-BR"
    // gives "BR"; "en" alone is sent to "GB" instead.
    val country = if (second == "en") "GB" else second.substringAfter('-').uppercase()
    // Only exactly two letters A–Z make a flag: each letter becomes the regional indicator 0x1F1E6
    // plus its offset from 'A', so 'I' gives 0x1F1EE.
    val flag = country.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
        ?.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }
        ?.joinToString("")
    return if (flag == null) first else "$flag $first"
}

/** The language code chosen in settings, else the device's current one (e.g. "en-US"). */
fun getCurrentLocale(context: Context): String =
    AppSettings(context).general.locale.get().ifBlank {
        // Index 0 is the user's first preferred locale; an empty locale list gives "".
        ConfigurationCompat.getLocales(context.resources.configuration)[0]?.toLanguageTag() ?: ""
    }
