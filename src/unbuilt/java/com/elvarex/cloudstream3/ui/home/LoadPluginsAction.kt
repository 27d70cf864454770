/*
 * Refreshes plugins off the main thread, then always switches to the main thread to reload the
 * home screen. The license check, snapshot reset, download of missing plugins and update of online
 * plugins run in that order inside one try. The first failure therefore skips the remaining steps
 * and is only logged.
 */
package com.elvarex.cloudstream3.ui.home

import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity

import com.elvarex.cloudstream3.AutoDownloadMode
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.utils.Coroutines
import com.elvarex.cloudstream3.utils.LicenseManager

import kotlinx.coroutines.CoroutineScope

/**
 * Проверить лицензию, сбросить снимок репозиториев, скачать недостающие
 * и обновить онлайн-плагины; в любом случае затем перезагрузить главную.
 */
@WorkerThread
internal suspend fun loadPluginsAction(
    scope: CoroutineScope,
    activity: FragmentActivity?,
    fragment: HomeFragment,
) {
    try {
        (activity ?: fragment.context)?.let { LicenseManager.verify(it) }
        PluginManager.invalidateRepoSnapshot()
        // Without an activity, only the license check and the snapshot reset run.
        if (activity != null) {
            PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(
                activity,
                AutoDownloadMode.All,
            )
            PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_updateAllOnlinePluginsAndLoadThem(activity)
        }
    } catch (t: Throwable) {
        logError(t)
    } finally {
        // Placed in finally, so the reload is scheduled even after an exception.
        Coroutines.main(scope) { reloadHomeAction(activity, fragment) }
    }
}
