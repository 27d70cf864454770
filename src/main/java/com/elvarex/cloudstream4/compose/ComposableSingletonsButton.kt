/*
 * Holds one shared composable lambda that shows the check drawable as decorative
 * AnimatedVisibility content.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvarex.cloudstream4.generated.resources.Res
import com.elvarex.cloudstream4.generated.resources.check

import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsButton {

    /**
     * The 5 dp end padding separates the icon from content to its right, and the icon has no
     * content description.
     */
    internal val paddedCheckIcon: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Icon(painter = painterResource(Res.drawable.check),contentDescription = null, modifier = Modifier.padding(
            end = 5.0.dp
        ))
    }
}
