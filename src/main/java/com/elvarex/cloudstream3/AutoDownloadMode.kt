/*
 * Names the policy passed to the plugin loader; All is the only value.
 */
package com.elvarex.cloudstream3

/** Which of the repository's plugins are downloaded: All is every listed one. */
enum class AutoDownloadMode {
    All,
}
