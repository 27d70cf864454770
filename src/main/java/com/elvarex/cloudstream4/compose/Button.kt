/*
 * Provides white and black Material 3 buttons for focus-driven (D-pad) use. Each keeps a
 * remembered hasFocus flag, set from onFocusChanged. The flag becomes true only when
 * LocalFocusOutlineDefault is on, so touch layouts never show the check icon. Both buttons share
 * ComposableSingletonsButton.paddedCheckIcon as animated content placed before the text.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A white button with black text; the check mark shows while it is focused (as WhiteFilterChip). */
@Composable
fun WhiteButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered per button call site and false until focus arrives.
    var hasFocus by remember { mutableStateOf(false) }
    // Read during composition and captured by the focus lambda; if the local changes,
    // recomposition captures the new value.
    val focusOutlineDefault = LocalFocusOutlineDefault.current
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { hasFocus = focusOutlineDefault && it.hasFocus },
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
    ) {
        // Within the button's Row, AnimatedVisibility animates the icon in and out, moving the
        // text aside while it shows.
        AnimatedVisibility(visible = hasFocus, content = ComposableSingletonsButton.paddedCheckIcon)
        Text(text)
    }
}

/** The dark counterpart of [WhiteButton]: outlined, with text in the background's contrast color. */
@Composable
fun BlackButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var hasFocus by remember { mutableStateOf(false) }
    val focusOutlineDefault = LocalFocusOutlineDefault.current
    // The border uses surfaceVariant, because the outline is what separates a black button from a
    // dark background.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.onFocusChanged { hasFocus = focusOutlineDefault && it.hasFocus },
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Black,
            contentColor = Color.White,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
    ) {
        AnimatedVisibility(visible = hasFocus, content = ComposableSingletonsButton.paddedCheckIcon)
        Text(text)
    }
}
