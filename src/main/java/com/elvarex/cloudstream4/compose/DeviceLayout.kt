package com.elvarex.cloudstream4.compose

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.compose.runtime.staticCompositionLocalOf

/** Bit flags describing the layout of the device; auto-detected by default. */
@JvmInline
internal value class DeviceLayout(private val value: Int) {
    infix fun or(other: DeviceLayout): DeviceLayout = DeviceLayout(value or other.value)
    /**
     * True when any flag is shared, not only when all are: (PHONE or TV) and TV is true.
     */
    internal infix fun and(other: DeviceLayout): Boolean = (value and other.value) != 0

    companion object {

        /** Detects TV devices from the ui mode and the device model. */
        fun isAutoTv(context: Context): Boolean {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
            val model = Build.MODEL.lowercase()
            // A missing ui mode service counts as not a TV. "AFT" is matched case-sensitively on
            // the raw model, the other names on the lowercased one.
            return (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                    || Build.MODEL.contains("AFT") //hacky way to check if device is a firestick
                    || model.contains("firestick")
                    || model.contains("fire tv")
                    || model.contains("chromecast")
        }

        /** Converts the layout preference into layout flags, -1 means auto-detect */
        internal fun layoutToFlag(context: Context, from: Int): DeviceLayout = when (from) {
            // Preference values other than -1, 0, 1 and 2 fall back to PHONE.
            0 -> PHONE
            1 -> TV
            2 -> EMULATOR
            -1 -> if (isAutoTv(context)) {
                TV
            } else {
                PHONE
            }
            else -> PHONE
        }

        /** Layout flags of the current device; every flag is set when none is provided */
        val LocalLayout = staticCompositionLocalOf { DeviceLayout(-1) }
    }
}
