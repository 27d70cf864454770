/*
 * Produces two device identifiers, each falling back through weaker sources and never returning
 * null. hardwareId tries a machine serial (SDK call, then system properties read by reflection),
 * then ANDROID_ID, then a random value kept in private shared preferences. Each source is tagged
 * with a prefix and reduced by hash16 to 16 uppercase hex characters. deviceId delegates
 * normalising ANDROID_ID and generating its fallback to DeviceIdentity, and stores that fallback
 * in the same preferences file under a separate key.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable `hardwareId`, derived via the chain: machine serial → android_id → persisted random. NEVER null.
 *
 * Hashed (16-hex SHA-256), so the raw serial / android_id is not returned.
 */
object HardwareIdentity {

    private const val PREFS = "jetstream_device_identity"
    private const val KEY_FALLBACK_HW = "fallback_hardware_id"

    /** Read a machine serial when available; blank or `unknown` values are skipped. */
    private fun machineSerial(context: Context): String? {
        // Use the SDK API first, then the system properties.
        runCatching {
            // Build.getSerial throws without the needed permission; runCatching turns that into
            // falling through to the properties.
            val s = Build.getSerial()
            if (!s.isNullOrBlank() && !s.equals("unknown", true)) return s.trim()
        }
        for (prop in SERIAL_PROPS) {
            val s = readSystemProperty(prop)
            if (!s.isNullOrBlank() && !s.equals("unknown", true)) return s.trim()
        }
        return null
    }

    /**
     * Checked in this order; the first non-blank value other than unknown wins.
     */
    private val SERIAL_PROPS = listOf(
        "ro.serialno",
        "ro.boot.serialno",
        "ro.boot.serialno.bootloader",
        "ro.boot.cpuid",
        "ro.boot.vbmeta.deviceid",
    )

    /**
     * Any reflection failure, or a result that is not a String, yields null.
     */
    private fun readSystemProperty(key: String): String? = runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        clazz.getMethod("get", String::class.java).invoke(null, key) as? String
    }.getOrNull()

    private fun hash16(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(16)
        // Only the first 8 digest bytes are kept, two hex digits each, giving 16 characters; a
        // byte of 0x0A becomes 0A.
        for (i in 0 until 8) sb.append("%02X".format(digest[i]))
        return sb.toString()
    }

    fun hardwareId(context: Context): String {
        // Distinct prefixes keep a serial and an ANDROID_ID with the same text from hashing to the
        // same id.
        machineSerial(context)?.let { return hash16("JS-HW:$it") }
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!androidId.isNullOrBlank()) return hash16("JS-AID:$androidId")
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored value is reused only if it is exactly 16 characters long; the return exits
            // hardwareId without generating a new one.
            prefs.getString(KEY_FALLBACK_HW, null)?.takeIf { it.length == 16 }?.let { return it }
            val fresh = hash16("JS-RND:${UUID.randomUUID()}")
            prefs.edit().putString(KEY_FALLBACK_HW, fresh).apply()
            fresh
        }.getOrElse { hash16("JS-RND:${UUID.randomUUID()}") }
    }

    /** Fallback `deviceId`: normalised android_id, else a persisted generated id. */
    fun deviceId(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        DeviceIdentity.normalise(androidId)?.let { return it }

        return runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored fallback is reused only when DeviceIdentity.isValidDeviceId accepts it;
            // otherwise a new one replaces it.
            prefs.getString("fallback_device_id", null)
                ?.takeIf(DeviceIdentity::isValidDeviceId)?.let { return it }
            val fallback = DeviceIdentity.generateFallbackId()
            prefs.edit().putString("fallback_device_id", fallback).apply()
            fallback
        }.getOrElse { DeviceIdentity.generateFallbackId() }
    }
}
