/*
 * Provides shared Compose styling. LocalFocusOutlineDefault turns focus indication on for TV and
 * emulator layouts. The focusOutline, circleBorder and rounded modifiers draw outlines and clips
 * from it and from MaterialTheme. Colors gives the white filter chip colors that the buttons
 * match.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether focused elements draw an outline: on for the TV and emulator layouts (D-pad use). */
val LocalFocusOutlineDefault = compositionLocalWithComputedDefaultOf {
    // Without a provider this is computed from the current LocalLayout, so a PHONE layout gives
    // false.
    DeviceLayout.LocalLayout.currentValue and (TV or EMULATOR)
}

object Colors {
    /** Filter chip colors: white with black text when selected, plain when not. */
    val whiteChip: SelectableChipColors
        @Composable get() = FilterChipDefaults.filterChipColors(
            containerColor = Color.Transparent,
            labelColor = MaterialTheme.colorScheme.onBackground,
            iconColor = MaterialTheme.colorScheme.onBackground,
            selectedContainerColor = Color.White,
            selectedLabelColor = Color.Black,
            selectedLeadingIconColor = Color.Black,
        )
}

/**
 * Draws an outline of [shape] while the element (or one of its children) holds focus.
 * [enabled] null follows LocalFocusOutlineDefault.
 */
fun Modifier.focusOutline(enabled: Boolean? = null, shape: Shape = RoundedCornerShape(12.dp)): Modifier =
    composed {
        // composed gives each element that uses the modifier its own focus state.
        var focused by remember { mutableStateOf(false) }
        // A non-null enabled overrides the default, so true shows the outline even on a phone
        // layout.
        val show = focused && (enabled ?: LocalFocusOutlineDefault.current)
        // hasFocus is also true when a child holds focus. When hidden, the border is drawn
        // transparent rather than left out.
        onFocusChanged { focused = it.hasFocus }
            .border(2.dp, if (show) MaterialTheme.colorScheme.onBackground else Color.Transparent, shape)
    }

/** A circle of [size] with a thin border, for profile images. */
fun Modifier.circleBorder(size: Dp): Modifier = composed {
    // size comes first so CircleShape clips a circle of exactly that size, and the border is drawn
    // on that same circle.
    size(size)
        .clip(CircleShape)
        .border(2.dp, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), CircleShape)
}

/** Clips to rounded corners, so ripples and backgrounds follow them. */
fun Modifier.rounded(): Modifier = clip(RoundedCornerShape(12.dp))
