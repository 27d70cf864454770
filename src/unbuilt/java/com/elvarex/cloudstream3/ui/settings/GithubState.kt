/*
 * Wraps an optional dialog, which is null unless one is given.
 */
package com.elvarex.cloudstream3.ui.settings

data class GithubState(
    val dialog: GithubDialog? = null,
)
