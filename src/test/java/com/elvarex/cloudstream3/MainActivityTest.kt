package com.elvarex.cloudstream3

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse
import com.jetstream.standin.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val standIn = BackendStandIn()
    /**
     * Arguments of every reloadHomeEvent raised during a test. A non-empty list is the sign that a
     * plugin load has finished.
     */
    private val reloads = mutableListOf<Boolean>()
    /**
     * Held in one field so the same lambda instance is passed to += in reset and to -= in stop.
     */
    private val onReload: (Boolean) -> Unit = { reloads += it }

    /**
     * An active VIP licence, used as the cached or applied state.
     */
    private val vip = LicenseResponse(status = "ACTIVE", isActive = true, planType = "VIP")

    @Before
    fun reset() {
        LicenseManager.resetForTesting()
        // APIHolder.apis is shared across tests, so it is emptied under its own lock before each
        // one.
        APIHolder.apis.withLock { APIHolder.apis.clear() }
        MainActivity.reloadHomeEvent += onReload
    }

    @After
    fun stop() {
        MainActivity.reloadHomeEvent -= onReload
        standIn.stop()
    }

    private fun start(base: String = standIn.start()): MainActivity {
        JetstreamEndpoints.setCustomBaseUrl(base)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun names() = APIHolder.apis.withLock { APIHolder.apis.map { it.name }.toSet() }

    private fun provider(name: String) = MainAPI().apply { this.name = name }

    @Test
    fun startRestoresTheCachedLicenceThenLocksWhenTheStandInRefuses() {
        // Writes the locale preference before start, so the activity comes up in English.
        PreferenceManager.getDefaultSharedPreferences(CloudStreamApp.context!!)
            .edit().putString("app_locale", "en").commit()
        CloudStreamApp.setKey(LicenseManager.LICENSE_PREFS_KEY, vip)

        val activity = start()

        assertSame(activity, CommonActivity.activity)
        // On start, the activity asks for the notification permission only.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("en", activity.resources.configuration.locales[0].language)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The navigation host opens on the settings destination.
        assertEquals(R.id.navigation_settings, host.navController.currentDestination?.id)
        // The plugins are loaded; the refusal narrowed them to the free one.
        idleUntil { reloads.isNotEmpty() && activity.lockDialog?.isShowing == true }
        assertFalse(LicenseManager.isLicensed)
        // After the refusal, only the free provider remains in the list.
        assertEquals(setOf("Sarangfilm"), names())

        val dialog = activity.lockDialog!!
        val deviceId = LicenseManager.getDeviceId(activity)
        assertEquals("BELUM AKTIF", dialog.findViewById<TextView>(R.id.dialogStatusBadge).text.toString())
        assertEquals(
            "Perangkat belum aktif. Pilih paket untuk mengaktifkan.",
            dialog.findViewById<TextView>(R.id.dialogMessageText).text.toString()
        )
        assertEquals(deviceId, dialog.findViewById<TextView>(R.id.dialogDeviceIdText).text.toString())
        assertNotNull(dialog.findViewById<ImageView>(R.id.dialogQrImage).drawable)

        dialog.findViewById<View>(R.id.dialogCopyButton).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Device ID disalin: $deviceId", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<View>(R.id.dialogTrialBtn).performClick()
        assertEquals(
            DeviceActivationActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className
        )

        // Checking the status again replaces the dialog: the wait needs a different instance that
        // is showing.
        dialog.findViewById<View>(R.id.dialogCheckStatusBtn).performClick()
        idleUntil { activity.lockDialog !== dialog && activity.lockDialog?.isShowing == true }
    }

    @Test
    fun entitledResultUnlocksAndLoadsThePlugins() {
        val activity = start()
        idleUntil { activity.lockDialog?.isShowing == true && reloads.isNotEmpty() }
        // The start's own load is done: begin again without plugins.
        File(activity.filesDir, "plugins").deleteRecursively()
        APIHolder.apis.withLock { APIHolder.apis.clear() }
        reloads.clear()
        val lock = activity.lockDialog!!
        // An activation screen left open, to show that unlocking finishes it.
        val activation = Robolectric.buildActivity(DeviceActivationActivity::class.java).setup().get()

        LicenseManager.resetForTesting(true, vip)
        // Sets the cached licence to match, then applies the same VIP result directly.
        LicenseStateUpdate(activity, vip, activity.lifecycleScope).run()

        assertFalse(lock.isShowing)
        assertTrue(activation.isFinishing)
        assertEquals("Lisensi aktif. Selamat menonton!", ShadowToast.getTextOfLatestToast())
        idleUntil { reloads.isNotEmpty() }
        // All three providers are loaded, and one .cs3 file is written for each.
        assertEquals(setOf("Sarangfilm", "Nontonku", "Cinemaworld"), names())
        assertEquals(
            setOf("Sarangfilm.cs3", "Nontonku.cs3", "Cinemaworld.cs3"),
            File(activity.filesDir, "plugins").list()!!.toSet()
        )
    }

    @Test
    fun licenceResultsLockTheAppOrLeaveIt() {
        val closedPort = ServerSocket(0).use { it.localPort }
        // The start's own check fails: NETWORK_ERROR without a cached licence locks.
        val activity = start("http://127.0.0.1:$closedPort")
        idleUntil { activity.lockDialog?.isShowing == true }
        APIHolder.apis += listOf(provider("Sarangfilm"), provider("Nontonku"))

        // Drops any current dialog and clears the field first, so a true result means this call
        // alone showed a lock.
        fun locks(response: LicenseResponse): Boolean {
            activity.lockDialog?.dismiss()
            activity.lockDialog = null
            LicenseStateUpdate(activity, response, activity.lifecycleScope).run()
            return activity.lockDialog?.isShowing == true
        }

        // NETWORK_ERROR while a valid licence is cached leaves the app as it is.
        LicenseManager.resetForTesting(true, vip)
        // A network error while a VIP licence is cached keeps the app unlocked and the list
        // unchanged.
        assertFalse(locks(LicenseResponse(status = "NETWORK_ERROR", isActive = true)))
        assertEquals(setOf("Sarangfilm", "Nontonku"), names())

        LicenseManager.resetForTesting()
        // The same network error with no cache locks. A FREE result locks and narrows the list to
        // the free provider, and EXPIRED locks with its own badge.
        assertTrue(locks(LicenseResponse(status = "NETWORK_ERROR", isActive = true)))
        assertTrue(locks(LicenseResponse(status = "FREE", isActive = true, planType = "FREE")))
        assertEquals(setOf("Sarangfilm"), names())
        assertTrue(locks(LicenseResponse(status = "EXPIRED", isActive = true, planType = "VIP")))
        assertEquals(
            "BERAKHIR",
            activity.lockDialog!!.findViewById<TextView>(R.id.dialogStatusBadge).text.toString()
        )

        // An active trial unlocks with the trial welcome instead of the toast.
        ShadowToast.reset()
        val trial = LicenseResponse(
            status = "ACTIVE", isActive = true, planType = "TRIAL",
            expiresAt = Instant.now().plus(3, ChronoUnit.DAYS).toString(),
        )
        // A trial does not lock, shows no toast, and opens the dialog holding trialStartBtn.
        assertFalse(locks(trial))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.trialStartBtn))
    }

    @Test
    fun licenceFilterKeepsOnlyTheTrialProviderWhileLocked() {
        // Built but not set up, so no lifecycle runs and no start check changes the list.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        APIHolder.apis += listOf(provider("Sarangfilm"), provider("Nontonku"), provider("Cinemaworld"))

        // A locked state whose licence names a trial provider keeps only that provider.
        LicenseManager.resetForTesting(false, LicenseResponse(status = "EXPIRED", trialProvider = "Nontonku"))
        activity.applyLicenseState(false)
        assertEquals(setOf("Nontonku"), names())

        // Without a licence naming one, the free provider is Sarangfilm.
        LicenseManager.resetForTesting()
        activity.applyApisLicenseFilter()
        assertEquals(setOf("Sarangfilm"), names())

        // Unlocking lists all three providers again, even though the list had been narrowed to
        // one.
        activity.applyLicenseState(true)
        assertEquals(setOf("Sarangfilm", "Nontonku", "Cinemaworld"), names())
    }
}
