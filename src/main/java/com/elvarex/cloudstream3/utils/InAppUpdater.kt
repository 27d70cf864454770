/*
 * Checks a remote release manifest for a newer build, picks the APK that matches the device ABI,
 * and can download it with a progress dialog and hand it to the system installer. getAppUpdate
 * fetches and parses the manifest into an Update, which runAutoUpdate and
 * installPreReleaseIfNeeded use to decide whether to prompt or to download. downloadUpdate streams
 * the file while holding a shared mutex, so only one download writes at a time. It then calls
 * openApk to launch the install intent through a FileProvider. Cancelling the dialog sets a flag
 * that the read loop checks between chunks.
 */
package com.elvarex.cloudstream3.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.mvvm.safe
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.elvarex.cloudstream3.utils.AppUtils.parseJson
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Buffer
import okio.buffer
import okio.sink

object InAppUpdater {
    private const val LOG_TAG = "InAppUpdater"
    private const val PRERELEASE_PACKAGE_NAME = "com.elvarex.cloudstream3.prerelease"
    /**
     * Held for the whole transfer in downloadUpdate, so concurrent update downloads run one after
     * another rather than in parallel.
     */
    private val updateLock = Mutex()

    // JetStream release manifest endpoint.
    private val UPDATE_MANIFEST_URL: String
        get() = JetstreamEndpoints.UPDATE_MANIFEST

    /**
     * One downloadable file from the manifest; only url is read by the code here.
     */
    @Serializable
    private data class JetStreamDownloadAsset(
        @JsonProperty("url") @SerialName("url") val url: String,
        @JsonProperty("size_bytes") @SerialName("size_bytes") val sizeBytes: Long? = null,
        @JsonProperty("sha256") @SerialName("sha256") val sha256: String? = null,
    )

    /**
     * Parsed manifest; downloads is keyed by ABI name or "universal", which are the keys
     * selectBestAsset looks up.
     */
    @Serializable
    private data class JetStreamUpdateManifest(
        @JsonProperty("name") @SerialName("name") val name: String,
        @JsonProperty("version") @SerialName("version") val version: String,
        @JsonProperty("version_code") @SerialName("version_code") val versionCode: Int,
        @JsonProperty("changelog") @SerialName("changelog") val changelog: String? = null,
        @JsonProperty("downloads") @SerialName("downloads") val downloads: Map<String, JetStreamDownloadAsset>? = null,
    )

    /**
     * Walks Build.SUPPORTED_ABIS in the device's preference order and returns the first asset
     * whose mapped key exists. For example, ABIs [arm64-v8a, armeabi-v7a] with downloads
     * {armeabi-v7a, universal} skip arm64 because it is absent and return the armeabi-v7a url. If
     * no ABI matches it falls back to universal, then to the first entry; a null or empty map
     * gives null.
     */
    private fun selectBestAsset(downloads: Map<String, JetStreamDownloadAsset>?): String? {
        if (downloads.isNullOrEmpty()) return null
        val abis = Build.SUPPORTED_ABIS ?: emptyArray()
        for (abi in abis) {
            val key = when {
                abi.startsWith("arm64") -> "arm64-v8a"
                abi.startsWith("armeabi") -> "armeabi-v7a"
                // x86_64 must be tested before x86 because "x86_64" also starts with "x86".
                abi.startsWith("x86_64") -> "x86_64"
                abi.startsWith("x86") -> "x86"
                else -> null
            } ?: continue
            if (downloads.containsKey(key)) {
                return downloads[key]?.url
            }
        }
        return downloads["universal"]?.url
            ?: downloads.values.firstOrNull()?.url
    }

    /**
     * Result of an update check. shouldUpdate is true only when the remote build is newer and an
     * asset URL exists, and updateNodeId carries the remote version code as text.
     */
    @Serializable
    internal data class Update(
        @JsonProperty("shouldUpdate") @SerialName("shouldUpdate") val shouldUpdate: Boolean,
        @JsonProperty("updateURL") @SerialName("updateURL") val updateURL: String?,
        @JsonProperty("updateVersion") @SerialName("updateVersion") val updateVersion: String?,
        @JsonProperty("changelog") @SerialName("changelog") val changelog: String?,
        @JsonProperty("updateNodeId") @SerialName("updateNodeId") val updateNodeId: String?,
    )

    /**
     * Any network or parse failure is caught and turned into an Update with shouldUpdate false, so
     * callers never receive an exception from the check.
     */
    private suspend fun Activity.getAppUpdate(installPrerelease: Boolean): Update {
        return try {
            val headers = mapOf(
                "Accept" to "application/json",
                "User-Agent" to "JetStream-Client/4.9.33"
            )
            val raw = app.get(UPDATE_MANIFEST_URL, headers = headers, timeout = 15L).text
            val manifest = parseJson<JetStreamUpdateManifest>(raw)

            // The remote version code is compared with the fixed value 103, which the log line
            // below reports as the local code; an equal or lower remote code means no update.
            val shouldUpdate = manifest.versionCode > 103
            val updateURL = selectBestAsset(manifest.downloads)

            Log.d(LOG_TAG, "Update check: localCode=103, remoteCode=${manifest.versionCode}, shouldUpdate=$shouldUpdate, url=$updateURL")

            // shouldUpdate is also cleared when no asset URL was found, so a newer manifest
            // without usable downloads is never offered.
            Update(
                shouldUpdate && !updateURL.isNullOrBlank(),
                updateURL,
                manifest.version,
                manifest.changelog,
                manifest.versionCode.toString(),
            )
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error checking JetStream updates: ${Log.getStackTraceString(e)}")
            Update(false, null, null, null, null)
        }
    }

    /**
     * Shows a progress dialog on the main thread and marks leftover matching APKs in cacheDir for
     * deletion. It then streams url into a new temp file while holding updateLock, redrawing the
     * progress at most every 100 ms. Returns true only when the download finished without
     * cancellation and openApk was called. Cancellation, a finishing activity or any exception
     * yields false, and the finally block dismisses the dialog in every case.
     */
    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    internal suspend fun Activity.downloadUpdate(
        url: String,
    ): Boolean {
        // Prevent destroyed activity crashes
        if(isFinishing || isDestroyed) {
            return false
        }

        // Set when the user cancels the progress dialog
        val isCancelled = AtomicBoolean(false)

        // These are assigned inside the main-thread block and read later from the download loop,
        // so they are nullable vars shared by both.
        var dialog: AlertDialog? = null
        var progressBarTitle: TextView? = null
        var progressBarText: TextView? = null
        var progressBarSpeed: TextView? = null

        withContext(Dispatchers.Main) {
            val progressBar =
                layoutInflater.inflate(R.layout.dialog_download_progress_bar, null)

            progressBarTitle =
                progressBar.findViewById<TextView>(R.id.progress_bar_title)
            progressBarTitle?.setText(R.string.downloading_format)
            progressBarText = progressBar.findViewById<TextView>(R.id.progress_bar_text)
            progressBarText?.text = "-"
            progressBarSpeed = progressBar.findViewById<TextView>(R.id.progress_bar_speed)
            progressBarSpeed?.text = "-"

            val dialogBuilder = AlertDialog.Builder(this@downloadUpdate, R.style.AlertDialogCustom)
                .setView(progressBar)
                .setOnCancelListener {
                    isCancelled.set(true)
                }
            dialog = dialogBuilder.show()
        }

        var isSuccessful = false
        try {
            Log.d(LOG_TAG, "Downloading update: $url")
            // Clean old APK files from cache
            cacheDir.listFiles()?.filter { file ->
                file.name.startsWith("JetStream") && file.extension == "apk"
            }?.forEach { file ->
                MainActivity.deleteFileOnExit(file)
            }

            val file = File.createTempFile("JetStream", ".apk")

            updateLock.withLock {
                // Checked again after acquiring the lock, since the user may have cancelled or the
                // activity may have closed while waiting for another download.
                if (isCancelled.get() || isFinishing || isDestroyed) {
                    return@withLock
                }

                // Stream the APK to the temp file in chunks
                val resp = app.get(url)
                // OkHttp reports -1 when the server sends no length, which is why every percentage
                // and total below is guarded by totalBytes > 0.
                val totalBytes = resp.body.contentLength()
                val source = resp.body.source()
                val sink = file.sink().buffer()
                val buffer = Buffer()
                var downloaded = 0L
                var lastUpdateTime = System.currentTimeMillis()
                var lastDownloaded = 0L

                try {
                    // Cancellation is only seen between reads, so after the user cancels at most
                    // one more 32 KB chunk is written.
                    while (!isCancelled.get() && !source.exhausted()) {
                        val read = source.read(buffer, 32L * 1024) // read up to 32KB at a time
                        if (read == -1L) break
                        sink.write(buffer, read)
                        downloaded += read

                        val now = System.currentTimeMillis()
                        val elapsed = now - lastUpdateTime
                        // Redraws when at least 100 ms have passed, or when the last byte of a
                        // known-length body arrived, so the dialog still reaches 100% without
                        // posting to the UI on every chunk.
                        if (elapsed >= 100 || (totalBytes > 0 && downloaded == totalBytes)) {
                            // Speed is the bytes read since the last redraw divided by the elapsed
                            // time. For example, 51200 bytes in 200 ms gives 50 KB / 0.2 s = 250.0
                            // KB/s. Elapsed time is floored at 1 ms to avoid dividing by zero.
                            val speedKbps = (downloaded - lastDownloaded).toDouble() / 1024 / (elapsed.coerceAtLeast(1).toDouble() / 1000)
                            // Multiplying before dividing keeps the integer percentage exact
                            // enough: 5 MB of 20 MB gives 25.
                            val progress = if (totalBytes > 0) ((downloaded * 100) / totalBytes).toInt().coerceIn(0, 100) else 0
                            val progressMB = downloaded.toDouble() / (1024 * 1024)
                            val totalMB = if (totalBytes > 0) totalBytes.toDouble() / (1024 * 1024) else 0.0
                            val progressText = if (totalBytes > 0) {
                                String.format("%.1f MB / %.1f MB (%d%%)", progressMB, totalMB, progress)
                            } else {
                                String.format("%.1f MB", progressMB)
                            }
                            val speedText = String.format("%.1f KB/s", speedKbps)
                            withContext(Dispatchers.Main) {
                                runOnUiThread {
                                    progressBarText?.text = progressText
                                    progressBarSpeed?.text = speedText
                                    if (totalBytes > 0) {
                                        progressBarTitle?.setText(R.string.downloading_format)
                                    }
                                }
                            }
                            lastUpdateTime = now
                            lastDownloaded = downloaded
                        }
                    }
                    // Flushed before the finally block closes the streams, so every buffered byte
                    // reaches the file before it is installed.
                    sink.flush()
                } finally {
                    source.close()
                    sink.close()
                }

                // A cancelled download is marked for deletion instead of installed, and
                // isSuccessful stays false.
                if (isCancelled.get()) {
                    MainActivity.deleteFileOnExit(file)
                } else {
                    withContext(Dispatchers.Main) {
                        openApk(applicationContext, file.toUri())
                        dialog?.dismiss()
                    }
                    isSuccessful = true
                }
            }
        } catch (e: Exception) {
            logError(e)
        } finally {
            withContext(Dispatchers.Main) {
                dialog?.dismiss()
            }
        }
        return isSuccessful
    }

    /**
     * Turns the file URI's path into a content URI from the FileProvider authority, and the
     * read-grant flag lets the installer open it. It returns without doing anything when the URI
     * has no path, and the whole body runs inside safe.
     */
    internal fun openApk(context: Context, uri: Uri) = safe {
        val realPath = uri.path ?: return@safe
        val newUri =
            FileProvider.getUriForFile(
                context,
                "com.jetstream.provider",
                File(realPath)
            )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intent.setData(newUri)
        context.startActivity(intent)
    }

    /**
     * Starts a background job that checks for an update and, if one exists, downloads and opens it
     * without asking the user first.
     */
    fun Activity.installPreReleaseIfNeeded(): Job = ioSafe {
        val update = getAppUpdate(true)
        val updateURL = update.updateURL
        if (update.shouldUpdate && updateURL != null) {
            downloadUpdate(updateURL)
        }
    }

    /**
     * Prompts users to install an update depending on their settings.
     *
     * @param checkAutoUpdate Whether to regard if auto updates are enabled or not.
     * */
    suspend fun Activity.runAutoUpdate(
        checkAutoUpdate: Boolean = true,
        installPrerelease: Boolean = false
    ) : Boolean {
        val activity = this
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // A missing preference counts as enabled, so the check is skipped only when
        // checkAutoUpdate is true and the user turned auto-update off.
        val shouldAutoUpdate = preferences.getBoolean(activity.getString(R.string.auto_update_key), true)
        if (checkAutoUpdate && !shouldAutoUpdate) return false
        // Because also is inline, the return false inside it exits runAutoUpdate itself. Otherwise
        // the dialog is posted to the UI thread, and the function returns shouldUpdate without
        // waiting for the user's choice.
        return activity.getAppUpdate(installPrerelease).also { result ->
            if (!result.shouldUpdate || result.updateURL == null) return false
            activity.runOnUiThread {
                safe {
                    val packageName = activity.packageName
                    val currentVersion = packageName?.let {
                        activity.packageManager.getPackageInfo(it, 0)
                    }

                    // The title shows the installed versionName and the remote version. In the
                    // message, markdown links are reduced to their text, so "[notes](x)" becomes
                    // "notes", and a missing changelog falls back to a fixed message.
                    val builder = AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                        .setTitle(
                            String.format(
                                activity.getString(R.string.new_update_format),
                                currentVersion?.versionName,
                                result.updateVersion
                            )
                        )
                        .setMessage(
                            // Regex to hide markdown links
                            result.changelog?.replace(Regex("\\[(.*?)]\\((.*?)\\)")) { matchResult ->
                                // Group 1 is the text within the first brackets
                                matchResult.groupValues[1]
                            } ?: "Versi baru JetStream v${result.updateVersion} tersedia."
                        )
                        .setPositiveButton(R.string.update) { _, _ ->
                            if (ApkInstaller.delayedInstaller?.startInstallation() != true) {
                                // When no delayed installer starts an installation, the download
                                // is handed to runAutoUpdateDownload on a background coroutine.
                                ioSafe { runAutoUpdateDownload(activity, result) }
                            }
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            // Do nothing
                        }

                    builder.show().setDefaultFocus()
                }
            }

        }.shouldUpdate
    }

    /**
     * Treats the device as MIUI when the property read through getprop is non-empty.
     */
    private fun isMiUi(): Boolean {
        val version = getSystemProperty("ro.miui.ui.version.name")
        return !version.isNullOrEmpty()
    }

    private fun getSystemProperty(propName: String): String? {
        return try {
            // Runs the getprop shell command and reads only the first line of its output; an
            // IOException yields null.
            val p = Runtime.getRuntime().exec("getprop $propName")
            BufferedReader(InputStreamReader(p.inputStream), 1024).use {
                it.readLine()
            }
        } catch (e: IOException) {
            null
        }
    }
}
