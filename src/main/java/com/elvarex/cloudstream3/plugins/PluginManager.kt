/*
 * Stand-in for the plugin loader: running a plugin's code is the Android host's job (its class
 * loader). Here a plugin file that is present only registers the provider (name and language)
 * that the repository lists for it.
 */
package com.elvarex.cloudstream3.plugins

import android.app.Activity
import android.content.Context
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.AutoDownloadMode
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.ui.settings.SettingsGeneral
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream4.AppSettings
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Turns the repository listing into providers. repoSnapshot caches the listing between loads, so
 * the network is read only when it is null. Providers go into APIHolder.apis under its lock.
 */
object PluginManager {
    /** repo.json: {"plugins":[{"name", "lang", "url"}]}, url absolute or relative to repo.json. */
    internal data class Repository(val plugins: List<RepoPlugin> = emptyList())

    /**
     * One listed plugin. After repoPlugins its url is absolute, and with the proxy setting on it
     * is rewritten to the jsDelivr form.
     */
    internal data class RepoPlugin(val name: String, val lang: String, val url: String)

    /** The repository's plugins (absolute urls) as last read; null until read again. */
    @Volatile
    private var repoSnapshot: List<RepoPlugin>? = null

    /** The next load reads the repository again (its address follows the licence). */
    fun invalidateRepoSnapshot() {
        repoSnapshot = null
    }

    /**
     * Downloads the listed plugins the app lacks into filesDir/plugins ([AutoDownloadMode.All]:
     * every listed plugin), then adds each present plugin's provider to [APIHolder.apis], and
     * the stored bypass sites whose parent is loaded.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    suspend fun ___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(
        activity: Activity,
        mode: AutoDownloadMode,
    ) {
        // mkdirs does nothing when the folder already exists.
        val folder = File(activity.filesDir, "plugins").apply { mkdirs() }
        for (plugin in repoPlugins(activity)) {
            try {
                // The file name is the last path segment of the url. For example, .../Foo.cs3
                // gives plugins/Foo.cs3, so two urls that end alike share one file.
                val file = File(folder, plugin.url.toHttpUrl().pathSegments.last())
                // The file's existence is checked again after the download. A plugin whose
                // download failed is not loaded, and any throw is logged while the loop moves on.
                if (!file.exists()) download(plugin.url, file)
                if (file.exists()) load(plugin)
            } catch (t: Throwable) {
                logError(t)
            }
        }
        SettingsGeneral.loadStored()
    }

    private suspend fun repoPlugins(context: Context): List<RepoPlugin> {
        // Once the listing has been read, it is returned with no network access until
        // invalidateRepoSnapshot clears it.
        repoSnapshot?.let { return it }
        val proxy = AppSettings(context).general.jsdelivrProxy.get()
        // An absent or blank repoUrl in the licence falls back to JetstreamEndpoints.REPO_JSON.
        val url = LicenseManager.cachedLicense?.repoUrl?.takeIf { it.isNotBlank() }
            ?: JetstreamEndpoints.REPO_JSON
        val repoUrl = if (proxy) jsDelivr(url) else url
        // A network error and JSON that does not parse both return an empty list and leave the
        // snapshot null, so the next load tries again.
        val repository = try {
            app.get(repoUrl, timeout = 30L).parsedSafe<Repository>()
        } catch (t: Throwable) {
            logError(t)
            null
        } ?: return emptyList()
        val base = repoUrl.toHttpUrl()
        return repository.plugins.mapNotNull { plugin ->
            val absolute = base.resolve(plugin.url)?.toString() ?: return@mapNotNull null
            plugin.copy(url = if (proxy) jsDelivr(absolute) else absolute)
        }.also { repoSnapshot = it }
    }

    /** Writes to a part file first, so a broken download leaves no plugin file behind. */
    private suspend fun download(url: String, file: File) {
        // The part file sits beside the target in the same folder, so renameTo is a move within
        // one directory.
        val part = File(file.parentFile, file.name + ".part")
        app.get(url).body.byteStream().use { input ->
            part.outputStream().use { input.copyTo(it) }
        }
        // If the rename fails, the part file is deleted and no plugin file is left.
        if (!part.renameTo(file)) part.delete()
    }

    private fun load(plugin: RepoPlugin) {
        APIHolder.apis.withLock {
            // Names are compared exactly. A name already present is skipped, so repeated loads add
            // no duplicates.
            if (APIHolder.apis.none { it.name == plugin.name }) {
                // Only name and lang are set; mainUrl stays empty.
                APIHolder.apis += MainAPI().apply {
                    name = plugin.name
                    lang = plugin.lang
                }
            }
        }
    }

    /** A raw GitHub url in jsDelivr's form: raw.githubusercontent.com/u/r/b/p -> cdn.jsdelivr.net/gh/u/r@b/p. */
    private fun jsDelivr(url: String): String {
        // A url that does not match comes back unchanged.
        val match = RAW_GITHUB.find(url) ?: return url
        // The path group takes everything after the branch, slashes included, so a/b/c.json stays
        // whole.
        val (user, repo, branch, path) = match.destructured
        return "https://cdn.jsdelivr.net/gh/$user/$repo@$branch/$path"
    }

    private val RAW_GITHUB = Regex("^https://raw\\.githubusercontent\\.com/([^/]+)/([^/]+)/([^/]+)/(.+)$")
}
