/*
 * Adds three spacing steps, 8, 16 and 24 dp, to MaterialTheme.
 */
package com.mihon.material

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp

/** The spacing steps of the settings screens. */
class Padding {
    val small = 8.dp
    val medium = 16.dp
    val large = 24.dp
}

/**
 * One shared instance, so every read of padding returns the same object.
 */
private val materialPadding = Padding()

val MaterialTheme.padding: Padding
    get() = materialPadding
