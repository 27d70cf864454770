package com.elvarex.cloudstream3.utils

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so JSON missing any key still decodes; snake_case
 * keys are mapped for both Jackson and kotlinx.serialization.
 */
@Serializable
data class Announcement(
    @JsonProperty("id") val id: String? = null,
    @JsonProperty("type") val type: String? = null,
    @SerialName("display_mode")
    @JsonProperty("display_mode")
    val displayMode: String? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("body") val body: String? = null,
    @SerialName("image_url")
    @JsonProperty("image_url")
    val imageUrl: String? = null,
    @SerialName("action_url")
    @JsonProperty("action_url")
    val actionUrl: String? = null,
    @SerialName("expires_at")
    @JsonProperty("expires_at")
    val expiresAt: String? = null,
    @SerialName("created_at")
    @JsonProperty("created_at")
    val createdAt: String? = null,
) {
    /**
     * Stable identifier for this announcement. Prefers [id]; falls back to a
     * composite of type, title and createdAt if id is missing or blank.
     */
    val stableKey: String get() {
        // Absent parts become empty, so id-less announcements sharing type, title and createdAt
        // get the same key.
        return if (!id.isNullOrBlank()) id else "${type ?: ""}|${title ?: ""}|${createdAt ?: ""}"
    }
}
