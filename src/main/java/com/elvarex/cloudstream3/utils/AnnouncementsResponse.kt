/*
 * Wraps the response's announcements array; an absent field defaults to an empty list.
 */
package com.elvarex.cloudstream3.utils

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementsResponse(
    @JsonProperty("announcements") val announcements: List<Announcement> = emptyList()
)
