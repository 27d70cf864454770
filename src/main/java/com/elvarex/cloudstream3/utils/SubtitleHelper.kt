/*
 * Turns two-letter language codes into names and flags by using java.util.Locale, and ICU on
 * Android 7 (N) and later.
 */
package com.elvarex.cloudstream3.utils

import android.icu.util.ULocale
import android.os.Build
import java.util.Locale

/** Language names and flags for ISO 639-1 codes, from java.util.Locale. */
object SubtitleHelper {
    /** The language's name in the current locale, e.g. "id" gives "Indonesia"; null if unknown. */
    fun fromTwoLettersToLanguage(code: String): String? {
        // Codes of any length other than 2 are rejected before the lookup.
        if (code.length != 2) return null
        val name = Locale.forLanguageTag(code).displayLanguage
        // For an unknown code Locale returns the code itself or a blank name, and both count as
        // unknown, so "xx" gives null.
        return name.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
    }

    /** The flag of the language's usual country, then its name; null if the code is unknown. */
    fun getNameNextToFlagEmoji(code: String): String? {
        val name = fromTwoLettersToLanguage(code) ?: return null
        val country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // ICU's likely subtags give a country, so "id" becomes Indonesian in Latin script for
            // Indonesia, giving the country "ID".
            ULocale.addLikelySubtags(ULocale(code)).country
        } else {
            // Before Android 7 (N) the language code itself is used as the country.
            code
        }
        // When no country is found, the language code is used for the flag instead.
        return "${flagEmoji(country.ifEmpty { code })} $name"
    }

    /** Two regional indicator symbols, one per letter of the country code. */
    private fun flagEmoji(country: String): String = country.uppercase(Locale.ROOT)
        .map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }
        .joinToString("")
}
