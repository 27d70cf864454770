/*
 * Looks up subtitles from a backend for a movie or episode and turns them into SubtitleEntity
 * rows, then turns a chosen row into a download URL. The search first normalizes the language and
 * rejects any language outside a small allowed set. It then finds a TMDB id from the query's
 * tmdbId, an IMDb lookup or a text search, in that order. Next it asks the resolve endpoint for
 * indexed variants, retrying once if a job is queued. If there are none, it triggers discovery and
 * lists candidates. Candidates without a direct link carry an "adopt:<id>" token that load later
 * resolves by polling the adopt endpoint.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.subtitles.AbstractSubtitleEntities.SubtitleEntity
import com.elvarex.cloudstream3.subtitles.AbstractSubtitleEntities.SubtitleSearch
import com.elvarex.cloudstream3.syncproviders.AuthData
import com.elvarex.cloudstream3.syncproviders.SubtitleAPI
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.SubtitleHelper
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both search and load ignore the auth argument, consistent with requiresLogin being false.
 */
class SubtitleAwApi : SubtitleAPI() {
    override val requiresLogin = false
    override val name = "SubtitleAw"
    override val idPrefix = "subtitleaw"
    override val icon = R.drawable.ic_baseline_subtitles_24

    /**
     * ALLOWED_LANGS is the final gate in normalizeLanguage, so a language outside this set ends a
     * search before any network call.
     */
    companion object {
        // English, Indonesian, Malay, Hindi, Tamil, Telugu
        private val ALLOWED_LANGS = setOf("en", "id", "ms", "hi", "ta", "te")
    }

    /** Convert ISO-639-2 to ISO-639-1 and filter to allowed languages only */
    private fun normalizeLanguage(rawLang: String?): String? {
        // A null, blank, "in" or "ind" code becomes "id". For example, " ENG " trims and lowers to
        // "eng", maps to "en" and passes the filter. A code outside the table goes through
        // SubtitleHelper and falls back to the lowered code itself, and it survives only if the
        // result is in ALLOWED_LANGS.
        val normalized = when (val lowered = rawLang?.trim()?.lowercase()) {
            "in", "ind", "", null -> "id"
            "may", "msa" -> "ms"
            "eng" -> "en"
            "hin" -> "hi"
            "tam" -> "ta"
            "tel" -> "te"
            else -> {
                // Try generic ISO-639-2 to 639-1 conversion
                SubtitleHelper.fromCodeToLangTagIETF(lowered) ?: lowered
            }
        }
        // Filter: only allow the languages in ALLOWED_LANGS
        return if (ALLOWED_LANGS.contains(normalized)) normalized else null
    }

    /**
     * Failures at each network step are swallowed, so every path ends in a list, empty when
     * nothing resolves.
     */
    override suspend fun search(
        auth: AuthData?,
        query: SubtitleSearch
    ): List<SubtitleEntity> {
        // A title counts as a series only when the season or episode is above zero. Season 0 with
        // a null episode is searched as a movie.
        val isSeries = (query.seasonNumber ?: 0) > 0 || (query.epNumber ?: 0) > 0
        val typeStr = if (isSeries) "tv" else "movie"
        val tvType = if (isSeries) TvType.TvSeries else TvType.Movie

        // Normalize and filter language — return empty if not allowed
        val lang = normalizeLanguage(query.lang) ?: return emptyList()

        // ── Resolve tmdbId ──
        var tmdbId = query.tmdbId?.toLong()

        // 1. ID resolution if imdbId is provided directly
        if (tmdbId == null && !query.imdbId.isNullOrBlank()) {
            // An id such as "tt123" is sent as "imdb:tt123", and an already prefixed id is kept.
            // Any error leaves tmdbId null, so the text search below still runs.
            try {
                val trimmedId = query.imdbId?.trim() ?: ""
                val imdbQ = if (trimmedId.startsWith("imdb:")) trimmedId else "imdb:$trimmedId"
                val resp = app.get("${JetstreamEndpoints.SUBTITLE_SEARCH}?q=$imdbQ")
                val searchGet = resp.parsedSafe<SearchResponse>()
                tmdbId = searchGet?.results?.firstOrNull()?.tmdbId
            } catch (_: Throwable) {}
        }

        // 2. Fallback to standard text search only if still unresolved
        if (tmdbId == null && query.query.isNotBlank()) {
            try {
                // The title is URL-encoded because it is free text placed directly in the query
                // string.
                val bQ = URLEncoder.encode(query.query, "UTF-8")
                val searchUrl = "${JetstreamEndpoints.SUBTITLE_SEARCH}?q=$bQ&type=$typeStr"
                val response = app.get(searchUrl)
                val searchGet = response.parsedSafe<SearchResponse>()

                // Try to find matching result or fallback to first result
                val matches = searchGet?.results ?: emptyList()
                // Picks in three tiers: a type-and-year match, then a type-only match, then the
                // first result. A null type or year on either side counts as a match. For example,
                // with typeStr "movie" and year 2020, results [tv/2020, movie/2019, movie/2020]
                // pick the third.
                tmdbId = matches.firstOrNull {
                    (it.type.isNullOrBlank() || it.type.equals(typeStr, ignoreCase = true)) &&
                    (query.year == null || it.year == null || it.year == query.year)
                }?.tmdbId ?: matches.firstOrNull {
                    it.type.isNullOrBlank() || it.type.equals(typeStr, ignoreCase = true)
                }?.tmdbId ?: matches.firstOrNull()?.tmdbId
            } catch (_: Throwable) {}
        }
        
        // Zero and negative ids are rejected as well as null.
        if (tmdbId == null || tmdbId <= 0) return emptyList()

        // ── Step 2: Resolve subtitles by tmdbId ──
        val sb = java.lang.StringBuilder("${JetstreamEndpoints.SUBTITLE_RESOLVE}?tmdb_id=$tmdbId&type=$typeStr&lang=$lang")
        // A series with a missing season or episode defaults that value to 1.
        if (isSeries) {
            val season = query.seasonNumber ?: 1
            val episode = query.epNumber ?: 1
            sb.append("&season=$season&episode=$episode")
        }

        // Helper to perform the actual GET call to search resolve
        suspend fun fetchResolve(): SubtitleResponse? {
            return try {
                val resp = app.get(sb.toString())
                resp.parsedSafe<SubtitleResponse>()
            } catch (_: Throwable) {
                null
            }
        }

        // First attempt
        var response = fetchResolve()

        // ── Retry once if the job is still queued ──
        if (response != null && !response.found && (response.retryAfter != null || response.job != null)) {
            // The wait is clamped to 1–5 seconds. A retryAfter of 10 waits 5 s, 0 waits 1 s, and
            // null waits 3 s.
            val waitSec = (response.retryAfter ?: 3).coerceIn(1, 5)
            delay(waitSec * 1000L)
            response = fetchResolve()
        }

        // A null reply after the retry leaves variants null, which sends control to the discover
        // fallback.
        val variants = response?.variants

        // If found, map matching variants
        if (!variants.isNullOrEmpty()) {
            return variants.map { v ->
                val cleanReleaseLabel = v.releaseLabel?.trim() ?: ""
                // An empty release label falls back to the first eight characters of the hash. A
                // hash "abcdef123456" gives "SubtitleAw (abcdef12)".
                val displayLabel = if (cleanReleaseLabel.isEmpty()) {
                    "SubtitleAw (${v.variantHash.take(8)})"
                } else {
                    cleanReleaseLabel
                }
                
                // The variant's lang defaults to "id" in the model when the JSON omits it.
                SubtitleEntity(
                    idPrefix = idPrefix,
                    name = displayLabel,
                    lang = v.lang,
                    // Always use SRT format for the final download
                    data = "${JetstreamEndpoints.subtitleDownload(v.variantHash)}?format=srt",
                    type = tvType,
                    source = name,
                    epNumber = query.epNumber,
                    seasonNumber = query.seasonNumber,
                    year = query.year
                )
            }
        }

        // ── Fallback to Candidate / Discover Mode ──
        // If no indexed variant is found, ask the backend to discover candidates
        try {
            // Discover and candidates take the same tmdb, type, language and episode parameters,
            // so they describe the same title.
            val discoverUrl = java.lang.StringBuilder("${JetstreamEndpoints.SUBTITLE_DISCOVER}?tmdb_id=$tmdbId&type=$typeStr&lang=$lang")
            val candidatesUrl = java.lang.StringBuilder("${JetstreamEndpoints.SUBTITLE_CANDIDATES}?tmdb_id=$tmdbId&type=$typeStr&lang=$lang")
            if (isSeries) {
                val season = query.seasonNumber ?: 1
                val episode = query.epNumber ?: 1
                val epStr = "&season=$season&episode=$episode"
                discoverUrl.append(epStr)
                candidatesUrl.append(epStr)
            }
            
            // Trigger discovery of candidates on the backend
            app.post(discoverUrl.toString())

            // Now fetch actual candidates
            val respCand = app.get(candidatesUrl.toString())
            // The discover POST's reply is not read, and candidates are fetched right after it
            // with no wait. Any exception in this block leads to the empty list below.
            val candidatesResp = respCand.parsedSafe<CandidatesResponse>()
            val candList = candidatesResp?.candidates
            if (!candList.isNullOrEmpty()) {
                return candList.map { c ->
                    val rLabel = c.releaseLabel?.trim() ?: ""
                    val providerName = c.provider?.trim() ?: ""
                    // The label comes from the release label, then the provider, then a generic
                    // name. Provider "abc" with id 42 gives "ABC Candidate #42".
                    val label = if (rLabel.isNotEmpty()) {
                        rLabel
                    } else if (providerName.isNotEmpty()) {
                        "${providerName.uppercase()} Candidate #${c.id}"
                    } else {
                        "SubtitleAw Candidate #${c.id}"
                    }
                    
                    // Data comes from variantHash, then downloadUrl, then an adopt token. A
                    // relative "/dl/7" becomes BASE + "/dl/7?format=srt". "/dl/7?x=1" gets
                    // "&format=srt" instead. A URL that already names a format is left alone.
                    val finalData = if (!c.variantHash.isNullOrBlank()) {
                        "${JetstreamEndpoints.subtitleDownload(c.variantHash)}?format=srt"
                    } else if (!c.downloadUrl.isNullOrBlank()) {
                        var url: String = c.downloadUrl
                        if (!url.startsWith("http")) {
                            url = "${JetstreamEndpoints.BASE}$url"
                        }
                        if (!url.contains("format=")) {
                            if (url.contains("?")) {
                                url += "&format=srt"
                            } else {
                                url += "?format=srt"
                            }
                        }
                        url
                    } else {
                        "adopt:${c.id}"
                    }
                    
                    // The language comes from the response's top-level lang, else the normalized
                    // query language. A null hearingImpaired counts as false.
                    SubtitleEntity(
                        idPrefix = idPrefix,
                        name = label,
                        lang = candidatesResp.lang ?: lang,
                        data = finalData,
                        type = tvType,
                        source = name,
                        epNumber = query.epNumber,
                        seasonNumber = query.seasonNumber,
                        year = query.year,
                        isHearingImpaired = c.hearingImpaired ?: false
                    )
                }
            }
        } catch (_: Throwable) {}
        // Reached when the variants and candidates are both empty, or when the discover step
        // throws.
        return emptyList()
    }

    /**
     * Resolves SubtitleEntity.data into a fetchable URL. An "http" string passes through, an
     * "adopt:" token is polled, and anything else yields null.
     */
    override suspend fun load(
        auth: AuthData?,
        subtitle: SubtitleEntity
    ): String? {
        val data = subtitle.data
        if (data.startsWith("http")) {
            return data
        }
        
        if (data.startsWith("adopt:")) {
            // The token's id is trimmed before it goes into the adopt path.
            val candId = data.removePrefix("adopt:").trim()
            val adoptUrl = "${JetstreamEndpoints.subtitleAdopt(candId)}?sync=true"
            // Poll up to 5 times, 1 second apart
            for (i in 0 until 5) {
                val respAdopt = try {
                    val r = app.post(adoptUrl)
                    r.parsedSafe<AdoptResponse>()
                } catch (_: Throwable) {
                    null
                }
                
                // The hash link needs both the "ingested" status and a non-blank hash. Without
                // these, the downloadUrl check below still runs whatever the status is.
                if (respAdopt?.status == "ingested" && !respAdopt.variantHash.isNullOrBlank()) {
                    return "${JetstreamEndpoints.subtitleDownload(respAdopt.variantHash)}?format=srt"
                }
                
                // The download URL is normalized as in search: a relative path gets BASE, and
                // "format=srt" is appended with "?" or "&" unless a format is present.
                if (!respAdopt?.downloadUrl.isNullOrBlank()) {
                    var dl = respAdopt?.downloadUrl
                    if (dl != null && !dl.startsWith("http")) {
                        dl = "${JetstreamEndpoints.BASE}$dl"
                    }
                    if (dl != null && !dl.contains("format=")) {
                        if (dl.contains("?")) dl += "&format=srt" else dl += "?format=srt"
                    }
                    return dl
                }
                
                // Wait 1 second before polling again
                if (i < 4) {
                    delay(1000L)
                }
            }
            // Five replies without a usable hash or download URL give null.
            return null
        }

        return null
    }

    // Search response wrappers
    @Serializable
    data class SearchResponse(
        @JsonProperty("results") val results: List<SearchResultItem>? = null
    )

    /**
     * A null type or year is treated as a wildcard by the tier matching in search.
     */
    @Serializable
    data class SearchResultItem(
        @JsonProperty("tmdb_id") @SerialName("tmdb_id") val tmdbId: Long? = null,
        @JsonProperty("type") val type: String? = null,
        @JsonProperty("year") val year: Int? = null
    )

    // ── Response models ──

    @Serializable
    data class SubtitleResponse(
        @JsonProperty("found") val found: Boolean = false,
        @JsonProperty("variants") val variants: List<SubtitleVariant>? = null,
        @JsonProperty("retry_after") @SerialName("retry_after") val retryAfter: Int? = null,
        @JsonProperty("job") val job: JobInfo? = null
    )

    /**
     * search only checks whether a job is present, as a signal that resolution is pending.
     */
    @Serializable
    data class JobInfo(
        @JsonProperty("id") val id: String? = null,
        @JsonProperty("status") val status: String? = null
    )

    /**
     * variantHash has no default, so it must be present in each variant. It feeds both the
     * download link and the fallback label.
     */
    @Serializable
    data class SubtitleVariant(
        @JsonProperty("variant_hash") @SerialName("variant_hash") val variantHash: String,
        @JsonProperty("lang") val lang: String = "id",
        @JsonProperty("release_label") @SerialName("release_label") val releaseLabel: String? = null,
        @JsonProperty("url_vtt") @SerialName("url_vtt") val urlVtt: String? = null,
        @JsonProperty("url_srt") @SerialName("url_srt") val urlSrt: String? = null
    )

    /**
     * load acts on status, variantHash and downloadUrl.
     */
    @Serializable
    data class AdoptResponse(
        @JsonProperty("status") val status: String? = null,
        @JsonProperty("candidate_id") @SerialName("candidate_id") val candidateId: Long? = null,
        @JsonProperty("variant_hash") @SerialName("variant_hash") val variantHash: String? = null,
        @JsonProperty("download_url") @SerialName("download_url") val downloadUrl: String? = null,
        @JsonProperty("job_id") @SerialName("job_id") val jobId: Long? = null
    )

    /**
     * The top-level lang overrides the query language for every candidate entity.
     */
    @Serializable
    data class CandidatesResponse(
        @JsonProperty("tmdb_id") @SerialName("tmdb_id") val tmdbId: Long? = null,
        @JsonProperty("type") val type: String? = null,
        @JsonProperty("lang") val lang: String? = null,
        @JsonProperty("candidates") val candidates: List<CandidateItem>? = null
    )

    /**
     * id is required because it appears in the fallback labels and in the "adopt:" token that load
     * sends back to the backend.
     */
    @Serializable
    data class CandidateItem(
        @JsonProperty("id") val id: Long,
        @JsonProperty("provider") val provider: String? = null,
        @JsonProperty("release_label") @SerialName("release_label") val releaseLabel: String? = null,
        @JsonProperty("downloads") val downloads: Int? = null,
        @JsonProperty("hearing_impaired") @SerialName("hearing_impaired") val hearingImpaired: Boolean? = null,
        @JsonProperty("state") val state: String? = null,
        @JsonProperty("variant_hash") @SerialName("variant_hash") val variantHash: String? = null,
        @JsonProperty("download_url") @SerialName("download_url") val downloadUrl: String? = null,
        @JsonProperty("already_indexed") @SerialName("already_indexed") val alreadyIndexed: Boolean? = null
    )
}
