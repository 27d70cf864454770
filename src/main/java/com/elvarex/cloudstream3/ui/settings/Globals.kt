/*
 * Caches the device layout for code outside Compose. Until updateTv first runs, isLayout answers
 * as if the layout were PHONE.
 */
package com.elvarex.cloudstream3.ui.settings

import android.content.Context
import com.elvarex.cloudstream4.AppSettings
import com.elvarex.cloudstream4.compose.DeviceLayout
import com.elvarex.cloudstream4.compose.PHONE

/** The device layout for views outside Compose (Compose screens read DeviceLayout.LocalLayout). */
object Globals {
    private var layout: DeviceLayout = PHONE

    /** Reads settings.ui.layout (-1: detected with DeviceLayout.isAutoTv). */
    fun updateTv(context: Context) {
        // Each call reads the stored setting again, so a changed layout setting takes effect only
        // when updateTv is called again.
        layout = DeviceLayout.layoutToFlag(context, AppSettings(context).ui.layout.get())
    }

    /** True when the layout has any of [flags] (PHONE 1, TV 2, EMULATOR 4). */
    fun isLayout(flags: Int): Boolean = layout and DeviceLayout(flags)
}
