/*
 * Reads the commit hash bundled in assets.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context

object GitInfo {
    /** The asset the build may write with the commit it was built from. */
    private const val ASSET = "git-hash.txt"

    /** The build's commit hash, or "" when the asset is absent. */
    fun currentCommitHash(context: Context): String = try {
        // Text is trimmed of surrounding whitespace; any error, not only a missing asset, gives
        // "".
        context.assets.open(ASSET).bufferedReader().use { it.readText().trim() }
    } catch (_: Throwable) {
        ""
    }
}
