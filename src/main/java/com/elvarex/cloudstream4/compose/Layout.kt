package com.elvarex.cloudstream4.compose

import androidx.compose.runtime.Composable

//this all fits into an integer and may be toyed to accept multiple values..
internal val PHONE = DeviceLayout(1)
/**
 * Each flag is its own bit, so PHONE or TV gives 3.
 */
internal val TV = DeviceLayout(2)
internal val EMULATOR = DeviceLayout(4)

/** Checks if the current device layout has any of the given flags */
@Composable
internal fun isLayout(flags: DeviceLayout): Boolean {
    // we have the flags of the view..
    return DeviceLayout.LocalLayout.current and flags
}
