/*
 * A contract for anything that renders itself as composable content.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.runtime.Composable

/** Something that shows itself as composable content. */
interface Screen {
    @Composable
    fun Content()
}
