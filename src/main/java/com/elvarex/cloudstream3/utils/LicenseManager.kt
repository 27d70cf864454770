/*
 * Holds the device's license state in memory, fills it from a license server or from a stored
 * copy, and builds the device identity sent with each request. verify() and verifyDeviceId()
 * gather identity strings and pass them to verifyInternal(), which posts them under a mutex and
 * hands the parsed reply to resolveVerifyResult(). That reply reaches updateLicenseState(), which
 * sets both volatile fields and stores the reply under LICENSE_PREFS_KEY. On a cold start,
 * initFromCache() rebuilds the same two fields from that stored copy without any request, and
 * ping() sends the same identity fields but never touches the state.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.json
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.mvvm.logError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import java.time.Instant
import java.util.Base64

/**
 * Singleton that manages license state for Jetstream.
 *
 * [cachedLicense] and [isLicensed] are @Volatile. verifyInternal() is guarded by a Mutex
 * so concurrent verify calls run one after another.
 */
object LicenseManager {

    /**
     * Last accepted server reply, or the normalized stored copy after initFromCache(). It is null
     * until one of those runs or when nothing was stored, and its deviceId is what verify()
     * compares against to detect a changed id.
     */
    @Volatile
    var cachedLicense: LicenseResponse? = null
        /**
         * Only this object writes it, through updateLicenseState(), initFromCache() and
         * resetForTesting().
         */
        private set

    /**
     * Snapshot computed when the state is written: active, plan and status not "FREE", and not
     * expired at that moment. It is not recomputed as time passes, while isCachedLicenseValid()
     * checks the clock again on every call.
     */
    @Volatile
    var isLicensed: Boolean = false
        private set

    /** Serializes verify requests to the server */
    private val verifyMutex = Mutex()

    // -----------------------------------------------------------------
    // Device identity
    // -----------------------------------------------------------------

    /**
     * Stable installation device id from [HardwareIdentity.deviceId].
     * Falls back to an id persisted in shared prefs if [HardwareIdentity] fails.
     */
    fun getDeviceId(context: Context): String {
        // Any Throwable from the hardware source, not only exceptions, routes to the stored
        // fallback, so a failure there never propagates from this call.
        return try {
            HardwareIdentity.deviceId(context)
        } catch (e: Throwable) {
            fallbackDeviceId(context)
        }
    }

    /**
     * The hardware binding key sent to the server during verify and ping.
     * null if it cannot be read.
     */
    fun getHardwareId(context: Context): String? {
        return try {
            HardwareIdentity.hardwareId(context)
        } catch (e: Throwable) {
            // Any failure yields null, and callers then leave hardware_id out of the request body
            // instead of sending an empty value.
            null
        }
    }

    /**
     * Prefs file and key holding the generated id; changing either makes existing installs
     * generate a new id the next time the fallback runs.
     */
    private const val FALLBACK_ID_PREFS = "jetstream_device_identity"
    private const val FALLBACK_ID_KEY = "fallback_device_id"

    /**
     * Reachable only if [HardwareIdentity] itself fails. Persists a generated id
     * so the same installation sees the same id across app relaunches.
     */
    private fun fallbackDeviceId(context: Context): String {
        return try {
            val prefs = context.getSharedPreferences(FALLBACK_ID_PREFS, Context.MODE_PRIVATE)
            // A stored id is reused only if it passes isValidDeviceId(); a missing or rejected
            // value is replaced by a fresh id, which is written back.
            prefs.getString(FALLBACK_ID_KEY, null)
                ?.takeIf { DeviceIdentity.isValidDeviceId(it) }
                ?: DeviceIdentity.generateFallbackId().also {
                    // apply() writes asynchronously, so the id is returned at once, even before it
                    // reaches disk.
                    prefs.edit().putString(FALLBACK_ID_KEY, it).apply()
                }
        } catch (e: Throwable) {
            // Never persisted so won't survive restart, but still usable this session
            DeviceIdentity.generateFallbackId()
        }
    }

    /**
     * Format: "{Manufacturer} {Model}"  e.g. "Samsung SM-S918B", "Xiaomi Redmi Note 12", "Google Pixel 7"
     *
     * Android sering menyertakan manufacturer (mis. "samsung", "xiaomi") di awal field MODEL
     * secara inkonsisten antar model/firmware. Kalau MODEL sudah diawali manufacturer, MODEL
     * dipakai apa adanya; kalau tidak, manufacturer (huruf pertama kapital) dan MODEL
     * digabung sebagai "{Manufacturer} {Model}".
     */
    fun getDeviceModelInfo(): String {
        return try {
            // orEmpty() and trim() guard against null or padded Build strings, so the comparisons
            // below see clean text.
            val rawManufacturer = Build.MANUFACTURER.orEmpty().trim()
            // Only the first character is raised: "samsung" becomes "Samsung", while "HMD Global"
            // stays unchanged.
            val manufacturer = rawManufacturer.replaceFirstChar { it.uppercase() }
            val rawModel = Build.MODEL.orEmpty().trim()

            // Jika MODEL sudah diawali dengan manufacturer (case-insensitive), pakai apa adanya
            if (rawModel.startsWith(manufacturer, ignoreCase = true)) {
                // Example: manufacturer "Google" and MODEL "google Pixel 7" return "google Pixel
                // 7" unchanged. An empty manufacturer also lands here, because every string starts
                // with the empty string.
                rawModel
            } else {
                // Example: "Xiaomi" and "Redmi Note 12" give "Xiaomi Redmi Note 12". If only one
                // part is present it is used alone, and "Android Device" covers a blank result.
                when {
                    manufacturer.isBlank() -> rawModel
                    rawModel.isBlank() -> manufacturer
                    else -> "$manufacturer $rawModel"
                }.ifBlank { "Android Device" }
            }
        } catch (e: Throwable) {
            "Android Device"
        }
    }

    /**
     * Format: "Android {version} (API {api})"  e.g. "Android 14 (API 34)", "Android 11 (API 30)"
     */
    fun getOsVersionInfo(): String {
        // Reading the Build fields is wrapped so an odd runtime still yields the bare "Android"
        // label instead of failing the verify or ping request.
        return try {
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        } catch (e: Throwable) {
            "Android"
        }
    }

    // -----------------------------------------------------------------
    // Verification
    // -----------------------------------------------------------------

    /**
     * Full verification of this device's id against the license server.
     */
    suspend fun verify(context: Context): LicenseResponse {
        // All identity strings are read before the request, so verifyInternal() needs no Context.
        val deviceId = getDeviceId(context)
        val deviceModel = getDeviceModelInfo()
        val osVersion = getOsVersionInfo()
        val hardwareId = getHardwareId(context)
        // Detect device id migration: if we have a cached license but stored device_id differs, send old_device_id
        val cachedDeviceId = cachedLicense?.deviceId
        // Example: the cached reply says deviceId "A" and the current id is "B", so old_device_id
        // "A" is sent. With no cached license, or with matching ids, the field is omitted.
        val oldDeviceId = if (cachedDeviceId != null && cachedDeviceId != deviceId) {
            cachedDeviceId
        } else null
        return verifyInternal(
            deviceId = deviceId,
            deviceModel = deviceModel,
            osVersion = osVersion,
            appVersion = "4.9.33",
            oldDeviceId = oldDeviceId,
            hardwareId = hardwareId,
        )
    }

    /**
     * Verify using an explicit device_id string instead of reading from Android context.
     */
    suspend fun verifyDeviceId(deviceId: String): LicenseResponse {
        // Model, OS and app version come from verifyInternal()'s defaults; no old_device_id or
        // hardware_id is sent.
        return verifyInternal(deviceId = deviceId)
    }

    /**
     * Core implementation: POST to the license verify endpoint and update local state.
     * Uses Mutex.withLock so concurrent calls don't run at the same time.
     */
    suspend fun verifyInternal(
        deviceId: String,
        deviceModel: String = getDeviceModelInfo(),
        osVersion: String = getOsVersionInfo(),
        appVersion: String = "4.9.33",
        oldDeviceId: String? = null,
        hardwareId: String? = null,
    ): LicenseResponse = verifyMutex.withLock {
        val body = mutableMapOf(
            "device_id" to deviceId,
            "device_model" to deviceModel,
            "os_version" to osVersion,
            "app_version" to appVersion,
        )
        // Optional fields are absent from the JSON, not null, when their values are unknown.
        if (oldDeviceId != null) body["old_device_id"] = oldDeviceId
        if (hardwareId != null) body["hardware_id"] = hardwareId
        // Any thrown failure becomes null, and withLock still releases the mutex when this block
        // finishes.
        val result = try {
            app.post(
                url = JetstreamEndpoints.LICENSE_VERIFY,
                headers = mapOf("Content-Type" to "application/json"),
                json = body,
                timeout = 15L
            ).parsedSafe<LicenseResponse>()
        } catch (e: Throwable) {
            // Request failed — resolveVerifyResult() turns null into NETWORK_ERROR
            // without overwriting the cached license state.
            logError(e)
            null
        }
        // Called inside the lock, so one verify's state update finishes before the next verify
        // starts its request.
        resolveVerifyResult(
            response = result,
            deviceId = deviceId,
            deviceModel = deviceModel,
            osVersion = osVersion,
            appVersion = appVersion,
        )
    }

    /**
     * Pure (no Android context, no network) core of verifyInternal()'s result handling.
     */
    internal fun resolveVerifyResult(
        response: LicenseResponse?,
        deviceId: String,
        deviceModel: String = getDeviceModelInfo(),
        osVersion: String = getOsVersionInfo(),
        appVersion: String = "4.9.33",
    ): LicenseResponse {
        // Server unreachable (network error, timeout, etc) — do NOT overwrite the cached
        // license with a locked fallback; the NETWORK_ERROR result keeps the cached isActive.
        val result = response ?: LicenseResponse(
            status = "NETWORK_ERROR",
            isActive = cachedLicense?.isActive ?: false,
            deviceId = deviceId,
            deviceModel = deviceModel,
            osVersion = osVersion,
            appVersion = appVersion,
            message = "Tidak dapat terhubung ke server lisensi. Pastikan koneksi internet aktif.",
        )
        // Only a real reply updates state. A reply whose status is literally "NETWORK_ERROR" is
        // also treated as a failure and leaves the cache untouched.
        if (result.status != "NETWORK_ERROR") {
            updateLicenseState(result)
        }
        return result
    }

    /**
     * Update in-memory state and persist to SharedPreferences (cross-restart cache).
     */
    fun updateLicenseState(result: LicenseResponse) {
        cachedLicense = result
        // A null planType counts as not "FREE". Example: isActive true, planType null, status
        // "ACTIVE" and no expiresAt give true.
        isLicensed = result.isActive && result.planType != "FREE" && result.status != "FREE" && !isExpired(result)

        // Memory is updated before persisting, so a storage failure still leaves the new state
        // usable for this session.
        try {
            CloudStreamApp.setKey(LICENSE_PREFS_KEY, result)
        } catch (_: Throwable) { /* persisting is best-effort */ }
    }

    /**
     * Load persisted license from SharedPreferences on cold start.
     */
    fun initFromCache(): Boolean {
        return try {
            // Without an application context nothing is read, and the state is cleared to
            // unlicensed.
            val context = CloudStreamApp.context
            val parsed: LicenseResponse? = if (context != null) {
                try {
                    // Reads the raw stored string under the same key that updateLicenseState()
                    // writes with.
                    val raw = DataStore.getSharedPrefs(context).getString(LICENSE_PREFS_KEY, null)
                    if (raw != null) {
                        // Prefer the kotlinx serializer, fall back to the Jackson mapper
                        val serializer = runCatching { LicenseResponse.serializer() }
                            .recoverCatching { json.serializersModule.getContextual(LicenseResponse::class) }
                            .getOrNull()
                        // A decoding failure on the kotlinx path yields null, which sends the raw
                        // string on to the Jackson mapper; only SerializationException is logged.
                        val decoded = serializer?.let {
                            try {
                                json.decodeFromString(it, raw)
                            } catch (e: SerializationException) {
                                logError(e)
                                null
                            } catch (_: Throwable) {
                                null
                            }
                        }
                        // If Jackson also fails, the surrounding catch turns the exception into
                        // null, which leads to the unlicensed branch.
                        decoded ?: mapper.readValue(raw, object : TypeReference<LicenseResponse>() {})
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

            if (parsed != null) {
                // Stored copies are normalized here: valid == true or tier "VIP" also count as
                // active, and a missing planType takes tier. Example: isActive false, valid true,
                // planType null and tier "VIP" become isActive true and planType "VIP".
                val validByStatus = parsed.isActive || parsed.valid == true || parsed.tier == "VIP"
                // A copy is made only when a field actually changes, and the normalized copy lives
                // only in memory; it is not written back.
                val license = if (validByStatus != parsed.isActive || parsed.planType != (parsed.planType ?: parsed.tier)) {
                    parsed.copy(
                        isActive = validByStatus,
                        planType = parsed.planType ?: parsed.tier,
                    )
                } else {
                    parsed
                }
                cachedLicense = license
                // Same rule as updateLicenseState(), applied to the normalized copy.
                val isValid = license.isActive && license.planType != "FREE" && license.status != "FREE" && !isExpired(license)
                isLicensed = isValid
                isValid
            } else {
                cachedLicense = null
                isLicensed = false
                false
            }
        } catch (e: Throwable) {
            // cachedLicense is left as it was on this path.
            isLicensed = false
            false
        }
    }

    /**
     * Check if license has expired using the expires_at field.
     */
    fun isExpired(license: LicenseResponse? = cachedLicense): Boolean {
        // No license or no expiresAt means the license never counts as expired.
        val expiresAt = license?.expiresAt ?: return false
        return try {
            // expiresAt must be an ISO-8601 instant with an offset such as Z. Any other format
            // fails to parse and is treated as not expired.
            Instant.parse(expiresAt).isBefore(Instant.now())
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Check whether the token in the repo URL has expired, based on the JWT "exp" claim.
     * FREE licenses and licenses without a repo URL are never considered expired.
     */
    fun isRepoTokenExpired(license: LicenseResponse? = cachedLicense): Boolean {
        // A missing license or repo URL counts as not expired, but a paid license whose URL lacks
        // a usable token counts as expired.
        if (license == null) return false
        if (license.planType == "FREE" || license.status == "FREE") return false

        val repoUrl = license.repoUrl ?: return false
        val marker = "token="
        // Example: "...?token=a.b.c&x=1" yields "a.b.c"; without "token=" the result is empty.
        val token = repoUrl.substringAfter(marker, "").substringBefore("&")
        if (token.isBlank()) return true

        return try {
            val parts = token.split(".")
            // Two parts are read as payload.signature and three as header.payload.signature; any
            // other count is treated as expired.
            val payload = when (parts.size) {
                2 -> parts[0]
                3 -> parts[1]
                else -> return true
            }
            if (payload.isBlank()) return true

            // Base64url text may drop its padding. Example: a length of 10 needs (4 - 2) % 4 = 2
            // "=" signs, and a length of 12 needs 0.
            val paddingNeeded = (4 - payload.length % 4) % 4
            val paddedPayload = payload + "=".repeat(paddingNeeded)
            val decoded = String(Base64.getUrlDecoder().decode(paddedPayload), Charsets.UTF_8)
            // The claim is found by a regex on the decoded JSON, so only an unquoted whole-number
            // exp is accepted; a missing or non-numeric exp counts as expired.
            val expValue = Regex("\"exp\"\\s*:\\s*(\\d+)").find(decoded)?.groupValues?.get(1)
                ?.toLongOrNull()
                ?: return true

            // Values up to 10^10 are seconds, larger ones are already milliseconds
            val expMillis = if (expValue > 10_000_000_000L) expValue else expValue * 1000L
            // An expiry exactly equal to the current time counts as expired.
            expMillis <= System.currentTimeMillis()
        } catch (_: Throwable) {
            // Any decode failure, such as invalid base64, counts as expired.
            true
        }
    }

    /**
     * Quick synchronous check — uses cached state.
     */
    fun isCachedLicenseValid(): Boolean {
        // Unlike isLicensed, this checks expiry against the current clock on every call.
        return cachedLicense?.isActive == true && cachedLicense?.planType != "FREE" && cachedLicense?.status != "FREE" && !isExpired(cachedLicense)
    }

    /**
     * Reset in-memory state for unit testing only.
     * Must NOT be called in production code paths.
     */
    fun resetForTesting(licensed: Boolean = false, license: LicenseResponse? = null) {
        // Sets both fields directly, without persisting and without checking that they agree.
        isLicensed = licensed
        cachedLicense = license
    }

    // -----------------------------------------------------------------
    // Session heartbeat
    // -----------------------------------------------------------------

    /**
     * Ping the license server with this device's identity.
     * Fire-and-forget: failures are ignored and never surface to the user.
     */
    suspend fun ping(context: Context) {
        // The identity reads sit outside the try; each of them catches its own failures.
        val deviceId = getDeviceId(context)
        val deviceModel = getDeviceModelInfo()
        val osVersion = getOsVersionInfo()
        val hardwareId = getHardwareId(context)
        try {
            val body = mutableMapOf(
                "device_id" to deviceId,
                "device_model" to deviceModel,
                "os_version" to osVersion,
                "app_version" to "4.9.33",
            )
            // Unlike verify(), this never sends old_device_id.
            if (hardwareId != null) body["hardware_id"] = hardwareId
            // The response is discarded, so cachedLicense and isLicensed never change here; the
            // timeout is 10L, against 15L for verify.
            app.post(
                url = JetstreamEndpoints.LICENSE_PING,
                headers = mapOf("Content-Type" to "application/json"),
                json = body,
                timeout = 10L,
            )
        } catch (e: Throwable) {
            // Non-critical — ignored
        }
    }

    /**
     * Shared key for the stored license: updateLicenseState() writes under it and initFromCache()
     * reads it, so renaming it orphans licenses already stored.
     */
    const val LICENSE_PREFS_KEY = "JETSTREAM_DEVICE_LICENSE_STATE"
}
