package com.elvarex.cloudstream3.ui.settings

import com.elvarex.cloudstream4.AppSettings

/**
 * Updates the app from the given url, reporting the download progress
 */
interface AppUpdater {
    /**
     * A null digest means no expected hash was passed. downloadProgress receives the bytes
     * downloaded so far and the total.
     */
    suspend fun update(
        settings: AppSettings,
        url: String,
        digest: DigestPair?,
        downloadProgress: (downloaded: Long, total: Long) -> Unit,
    )
}
