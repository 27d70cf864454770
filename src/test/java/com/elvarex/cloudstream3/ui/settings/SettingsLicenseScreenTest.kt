package com.elvarex.cloudstream3.ui.settings

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.DeviceActivationActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.idleUntil
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.jetstream.standin.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsLicenseScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val vip = LicenseResponse(status = "ACTIVE", isActive = true, planType = "VIP")

    @Before
    fun reset() {
        LicenseManager.resetForTesting()
        GuestPaymentApi.clearReferralCodeCache()
    }

    @Test
    fun licenceScreenCopiesTheIdShowsTheReferralCodeAndChecksAgain() {
        val standIn = BackendStandIn()
        val base = standIn.start()
        try {
            JetstreamEndpoints.setCustomBaseUrl(base)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { activity.lockDialog?.isShowing == true }
            val lock = activity.lockDialog
            activity.navigate(R.id.action_navigation_global_to_navigation_settings_license)
            val deviceId = LicenseManager.getDeviceId(activity)

            compose.onNodeWithText(deviceId, substring = true).performClick()
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("Device ID disalin: $deviceId", ShadowToast.getTextOfLatestToast())

            val code = standIn.referralCode(deviceId)
            idleUntil {
                compose.onAllNodesWithText("Kode Anda: $code", substring = true).fetchSemanticsNodes().isNotEmpty()
            }

            val hold = CountDownLatch(1)
            standIn.licenceHold = hold
            compose.onNodeWithText("Periksa ulang lisensi").performClick()
            compose.onNodeWithText("Sedang memeriksa...").assertExists()
            hold.countDown()
            idleUntil { activity.lockDialog !== lock && activity.lockDialog?.isShowing == true }
            compose.onNodeWithText("Ketuk untuk memeriksa status lisensi ke server").assertExists()

            compose.onNodeWithText("Status lisensi").performClick()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(DeviceActivationActivity::class.java.name, next.component?.className)
            assertTrue(next.getBooleanExtra(DeviceActivationActivity.EXTRA_FORCE_SHOW, false))
            // Asked for, it stays open even when licensed.
            LicenseManager.resetForTesting(true, vip)
            val shown = Robolectric.buildActivity(DeviceActivationActivity::class.java, next).setup().get()
            DeviceActivationActivity.dismissIfShowing()
            assertFalse(shown.isFinishing)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun bannerAndPlanTextsFollowTheCachedLicence() {
        JetstreamEndpoints.setCustomBaseUrl("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            var shown by mutableIntStateOf(0)
            compose.setContent { key(shown) { SettingsLicenseScreen.Content() } }
            fun show(licensed: Boolean, license: LicenseResponse?, vararg texts: String) {
                LicenseManager.resetForTesting(licensed, license)
                shown++
                texts.forEach { compose.onNodeWithText(it).assertExists() }
            }
            fun trialEndingIn(left: Duration) = LicenseResponse(
                status = "ACTIVE", isActive = true, planType = "TRIAL",
                expiresAt = Instant.now().plus(left).toString(),
            )
            val past = "2026-01-15T10:00:00Z"

            show(false, null, "BELUM TERDAFTAR", "BELUM TERDAFTAR · Masa uji coba 3 hari aktif otomatis saat terhubung internet")
            show(
                true, trialEndingIn(Duration.ofMinutes(29 * 60 + 30)),
                "TRIAL AKTIF", "Sisa masa uji coba: 1 hari 5 jam. Semua 32+ sumber terbuka selama masa uji coba.",
            )
            show(
                true, trialEndingIn(Duration.ofSeconds(2 * 3600 + 5 * 60 + 30)),
                "Sisa masa uji coba: 2 jam 5 menit. Semua 32+ sumber terbuka selama masa uji coba.",
            )
            show(
                true, vip.copy(planType = "VIP 1 BULAN", expiresAt = "2099-03-01T08:30:00Z"),
                "VIP AKTIF", "VIP 1 BULAN · Berlaku sampai 1 Mar 2099, 08:30",
            )
            show(
                true, vip.copy(planType = "VIP LIFETIME"),
                "VIP LIFETIME AKTIF", "VIP LIFETIME · Berlaku tanpa batas waktu (Selamanya)",
            )
            show(
                false, LicenseResponse(status = "EXPIRED", planType = "TRIAL", expiresAt = past),
                "MASA UJI COBA BERAKHIR", "TRIAL BERAKHIR · Masa uji coba berakhir 15 Jan 2026, 10:00",
            )
            show(
                false, LicenseResponse(status = "EXPIRED", planType = "VIP 1 BULAN", expiresAt = past),
                "LANGGANAN VIP BERAKHIR", "VIP 1 BULAN (BERAKHIR) · Langganan berakhir pada 15 Jan 2026, 10:00",
            )
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
