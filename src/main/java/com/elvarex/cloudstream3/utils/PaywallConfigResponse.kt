/*
 * Holds a paywall configuration payload whose fields both Jackson and kotlinx.serialization map to
 * the same JSON keys.
 */
package com.elvarex.cloudstream3.utils

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a payload that omits either key still decodes.
 */
@Serializable
data class PaywallConfigResponse(
    @JsonProperty("enabled")
    val enabled: Boolean? = null,
    @JsonProperty("interval_hours")
    @SerialName("interval_hours")
    val intervalHours: Int? = null,
)
