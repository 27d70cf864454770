/*
 * Draws a Material 3 filter chip with the shared white chip colors. Its border disappears only
 * when the chip is selected and enabled. It keeps its own focus state so that a check-mark leading
 * icon animates in while the chip holds focus. Focus counts only when the ambient focus-outline
 * flag is true, so with the flag off the icon never appears. The caller owns the selected and
 * enabled values and the click handler.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color

import com.elvarex.cloudstream4.generated.resources.Res
import com.elvarex.cloudstream4.generated.resources.check

import org.jetbrains.compose.resources.painterResource

@Composable
fun WhiteFilterChip(selected: Boolean, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Per-instance state that resets when the chip leaves composition; only the focus callback
    // below writes it.
    var hasFocus by remember { mutableStateOf(false) }
    val colors = Colors.whiteChip
    // Only the selected and enabled state gets a transparent border; unselected, disabled and
    // disabled-selected chips all keep the surfaceVariant outline.
    val border = FilterChipDefaults.filterChipBorder(
        borderColor = MaterialTheme.colorScheme.surfaceVariant,
        disabledBorderColor = MaterialTheme.colorScheme.surfaceVariant,
        selectedBorderColor = Color.Transparent,
        disabledSelectedBorderColor = MaterialTheme.colorScheme.surfaceVariant,
        selected = selected, enabled = enabled
    )
    // Read during composition, so a change to the flag recomposes the chip and lets the callback
    // below pick up the new value.
    val focusOutlineDefault = LocalFocusOutlineDefault.current
    FilterChip(
        selected = selected, onClick = onClick, label = { Text(label) }, colors= colors,
        border = border,
        modifier = Modifier.onFocusChanged(remember(focusOutlineDefault) {
            {
                // The callback is remembered per flag value and rebuilt only when the flag
                // changes; while the flag is false, each focus event writes false.
                hasFocus = focusOutlineDefault && it.hasFocus
            }
        }),
        // Check mark is only shown while focused, when focus outlines are enabled
        leadingIcon = {
            AnimatedVisibility(visible = hasFocus) {
                Icon(
                    painter = painterResource(Res.drawable.check),
                    contentDescription = null,
                )
            }
        }
    )
}
