/*
 * Holds a decoded license status reply as one immutable value that both Jackson and
 * kotlinx.serialization map under the same snake_case keys; every property has a default, so a
 * body missing any key still decodes.
 */
package com.elvarex.cloudstream3.utils

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseResponse(
    @JsonProperty("status") @SerialName("status") val status: String? = null,
    @JsonProperty("is_active") @SerialName("is_active") val isActive: Boolean = false,
    @JsonProperty("valid") @SerialName("valid") val valid: Boolean? = null,
    @JsonProperty("tier") @SerialName("tier") val tier: String? = null,
    @JsonProperty("device_id") @SerialName("device_id") val deviceId: String? = null,
    @JsonProperty("owner_name") @SerialName("owner_name") val ownerName: String? = null,
    @JsonProperty("plan_type") @SerialName("plan_type") val planType: String? = null,
    @JsonProperty("expires_at") @SerialName("expires_at") val expiresAt: String? = null,
    @JsonProperty("token") @SerialName("token") val token: String? = null,
    @JsonProperty("trial_provider") @SerialName("trial_provider") val trialProvider: String? = null,
    @JsonProperty("was_trial") @SerialName("was_trial") val wasTrial: Boolean = false,
    @JsonProperty("device_model") @SerialName("device_model") val deviceModel: String? = null,
    @JsonProperty("os_version") @SerialName("os_version") val osVersion: String? = null,
    @JsonProperty("app_version") @SerialName("app_version") val appVersion: String? = null,

    @JsonProperty("repo_url") @SerialName("repo_url") val repoUrl: String? = null,
    @JsonProperty("message") @SerialName("message") val message: String? = null
)
