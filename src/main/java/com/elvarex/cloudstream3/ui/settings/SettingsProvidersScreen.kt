/*
 * Maps provider media types to their display string resources.
 */
package com.elvarex.cloudstream3.ui.settings

import androidx.annotation.StringRes
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType

/** Names of the provider media types. */
object SettingsProvidersScreen {
    /**
     * Because it is used as an expression, the when must cover every TvType, so a new TvType entry
     * needs a string here before the code compiles.
     */
    @StringRes
    fun toStringRes(type: TvType): Int = when (type) {
        TvType.Movie -> R.string.movies
        TvType.AnimeMovie -> R.string.anime_movies
        TvType.TvSeries -> R.string.tv_series
    }
}
