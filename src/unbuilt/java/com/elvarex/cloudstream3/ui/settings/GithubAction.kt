/*
 * Defines a closed set of update actions, so a `when` over them can be exhaustive without an else
 * branch.
 */
package com.elvarex.cloudstream3.ui.settings

sealed class GithubAction {
    object Dismiss : GithubAction()
    object SearchForUpdate : GithubAction()
    object AutoSearchForUpdate : GithubAction()

    /**
     * Each of these three cases carries the release file it acts on.
     */
    data class SkipThisUpdate(val file: GithubReleases.GithubFile) : GithubAction()

    data class SkipUpdate(val file: GithubReleases.GithubFile) : GithubAction()

    data class Update(val file: GithubReleases.GithubFile) : GithubAction()
}
