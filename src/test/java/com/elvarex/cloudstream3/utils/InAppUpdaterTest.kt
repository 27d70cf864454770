package com.elvarex.cloudstream3.utils

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.idleUntil
import com.elvarex.cloudstream3.utils.InAppUpdater.runAutoUpdate
import com.jetstream.standin.BackendStandIn
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class InAppUpdaterTest {
    private var standIn: BackendStandIn? = null
    private val tmp = File(System.getProperty("java.io.tmpdir"))

    @After
    fun stop() {
        standIn?.stop()
        CommonActivity.activity = null
    }

    /** Starts the stand-in (on its own data when a manifest is given) and points the app at it. */
    private fun serve(manifest: String? = null, vararg files: Pair<String, String>): File? {
        val dir = manifest?.let { RuntimeEnvironment.getTempDirectory().create("update-data").toFile() }
        dir?.let {
            File(it, "update.json").writeText(manifest)
            File(it, "update").mkdir()
            files.forEach { (name, text) -> File(it, "update/$name").writeText(text) }
        }
        standIn = (dir?.let { BackendStandIn(it) } ?: BackendStandIn()).also {
            JetstreamEndpoints.setCustomBaseUrl(it.start())
        }
        return dir
    }

    private fun activity(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        CommonActivity.activity = activity
        // On a device java.io.tmpdir is the app's cache dir, where the updater's temp APK lands
        // and the FileProvider's cache-path points; here it is the JVM's, so the cache dir is made it.
        val cache = activity.cacheDir
        cache.deleteRecursively()
        Files.createSymbolicLink(cache.toPath(), tmp.toPath())
        return activity
    }

    private fun updateDialog(activity: ComponentActivity): AlertDialog {
        assertTrue(runBlocking { activity.runAutoUpdate(false) })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun apks() = tmp.listFiles { f -> f.name.startsWith("JetStream") && f.name.endsWith(".apk") }!!.toSet()

    /** True while one thread runs code of each mark, e.g. a request in flight. */
    private fun threadIn(vararg marks: String) = Thread.getAllStackTraces().values.any { stack ->
        marks.all { mark -> stack.any { mark in it.toString() } }
    }

    @Test
    fun newerVersionShowsTheUpdateDialog() {
        serve()
        val dialog = updateDialog(activity())

        assertEquals(
            "Pembaruan tersedia: 4.9.6 → 9.9.99",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        )
        assertEquals(
            "- Pemutar lebih cepat\n- Lihat catatan rilis untuk detailnya",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        assertEquals("Perbarui", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun updateDownloadsTheDeviceAbiApkWithProgressThenOpensIt() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        serve(
            """{"name":"JetStream","version":"9.9.99","version_code":9999,
                "downloads":{"universal":"universal.apk","arm64-v8a":"arm64.apk"}}""",
            "universal.apk" to "universal build", "arm64.apk" to "arm64 build"
        )
        val activity = activity()
        val update = updateDialog(activity)
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowDialog.getLatestDialog() !== update }
        val progress = ShadowDialog.getLatestDialog()
        val app = shadowOf(activity.application)
        idleUntil { app.peekNextStartedActivity() != null }

        assertEquals("Mengunduh pembaruan…", progress.findViewById<TextView>(R.id.progress_bar_title).text)
        assertTrue(progress.findViewById<TextView>(R.id.progress_bar_text).text.endsWith("MB (100%)"))
        assertTrue(progress.findViewById<TextView>(R.id.progress_bar_speed).text.endsWith("KB/s"))
        assertFalse(progress.isShowing)
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.jetstream.provider", intent.data!!.authority)
        assertEquals("arm64 build", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        File(tmp, intent.data!!.lastPathSegment!!).delete()
    }

    @Test
    fun failedDownloadToastsAndCancelledOneIsDeletedOnExit() {
        serve()
        val activity = activity()
        val failing = updateDialog(activity)
        standIn!!.stop() // the server goes away before the user clicks Update
        failing.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Unduhan gagal" }
        val toasts = ShadowToast.shownToastCount()

        serve()
        val update = updateDialog(activity)
        val before = apks()
        Socket(InetAddress.getLoopbackAddress(), URI(JetstreamEndpoints.UPDATE_MANIFEST).port).use { stall ->
            // A request that never ends holds the stand-in's one request thread, as a stalled
            // network would: the download waits for its answer while the user cancels.
            stall.getOutputStream().write("GET /api/upd".toByteArray())
            idleUntil { threadIn("ServerImpl\$Exchange", "Request.readLine") }
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { threadIn("downloadUpdate", "okhttp3") }
            ShadowDialog.getLatestDialog().cancel()
            shadowOf(Looper.getMainLooper()).idle()
        }
        idleUntil { ShadowToast.shownToastCount() > toasts } // the download has ended
        val partial = (apks() - before).single()
        assertEquals(0L, partial.length())
        assertNull(shadowOf(activity.application).nextStartedActivity)

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.auto_update_key), false).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup().apply { get().finish() }.pause().stop().destroy()
        assertFalse(partial.exists())
    }

    @Test
    fun noNewerVersionAutoUpdateOffOrUnreadableManifestShowNothing() {
        val data = serve(
            """{"name":"JetStream","version":"4.9.6","version_code":75,"downloads":{"universal":"u.apk"}}""",
            "u.apk" to "apk"
        )!!
        val activity = activity()
        assertFalse(runBlocking { activity.runAutoUpdate(false) })

        // No version: the manifest cannot be read.
        File(data, "update.json").writeText("""{"name":"JetStream","version_code":9999,"downloads":{"universal":"u.apk"}}""")
        assertFalse(runBlocking { activity.runAutoUpdate(false) })

        File(data, "update.json").writeText("""{"name":"JetStream","version":"9.9.99","version_code":9999,"downloads":{"universal":"u.apk"}}""")
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.auto_update_key), false).commit()
        // The check at start (default arguments) is skipped; settings' check still finds it.
        assertFalse(runBlocking { activity.runAutoUpdate() })
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(runBlocking { activity.runAutoUpdate(false) })
    }
}
