/*
 * Groups an update dialog's state with its prerelease and user-origin flags.
 */
package com.elvarex.cloudstream3.ui.settings

data class GithubDialog(
    val isPrerelease: Boolean,
    val isFromUser: Boolean,
    val state: GithubUpdateDialogState
)
