/*
 * Lists the media kinds: movies, anime movies and TV series.
 */
package com.elvarex.cloudstream3

/** Media types; settings store a type as its ordinal, so the order is kept. */
enum class TvType {
    Movie,
    AnimeMovie,
    TvSeries,
}
