/*
 * Holds one shared composable lambda that draws the check drawable with no padding and no content
 * description, for use as AnimatedVisibility content.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.elvarex.cloudstream4.generated.resources.Res
import com.elvarex.cloudstream4.generated.resources.check

import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsChip {

    internal val checkIcon: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Icon(painter = painterResource(Res.drawable.check),contentDescription = null)
    }
}
