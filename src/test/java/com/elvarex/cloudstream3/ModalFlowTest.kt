package com.elvarex.cloudstream3

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.ui.settings.ReferralDialog
import com.elvarex.cloudstream3.utils.AnnouncementManager
import com.elvarex.cloudstream3.utils.FreePaywallManager
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse
import com.jetstream.standin.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The modals after the start: lock dialog, engagement flow, announcements, trial welcome. */
@RunWith(AndroidJUnit4::class)
class ModalFlowTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val data = Files.createTempDirectory("standin").toFile()
    private val standIn = BackendStandIn(data)
    private val announcements = File(data, "announcements.json")
    private lateinit var base: String

    @Before
    fun setUp() {
        File("stubs/backend/data").copyRecursively(data, overwrite = true)
        base = standIn.start()
        JetstreamEndpoints.setCustomBaseUrl(base)
        LicenseManager.resetForTesting()
        GuestPaymentApi.clearReferralCodeCache()
        // Switches auto-update off in the default preferences before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.auto_update_key), false).commit()
    }

    @After
    fun tearDown() {
        standIn.stop()
        data.deleteRecursively()
    }

    /** Starts the app; returns once the licence lock dialog shows (and the first poll queued direct ones). */
    private fun start(queued: Boolean = true): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // With queued true, waits until the first poll has queued direct announcements. With
        // queued false, waits for the lock dialog while the queue is empty.
        idleUntil { activity.lockDialog?.isShowing == true && activity.pendingDirectAnnouncements.isNotEmpty() == queued }
        return controller
    }

    /**
     * The last showing dialog that contains the given view, so tests find dialogs by their content
     * instead of by reference.
     */
    private fun shown(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun Dialog.click(id: Int) = requireViewById<View>(id).performClick()

    /**
     * Null unless the newest announcement dialog has exactly this title, so it can serve as a wait
     * condition.
     */
    private fun announcementTitled(title: String) = shown(R.id.announcementTitle)?.takeIf { it.text(R.id.announcementTitle) == title }

    /**
     * One direct announcement shown once, with its title and body built from id; a higher day
     * gives a later created_at.
     */
    private fun direct(id: String, day: Int) = mapOf(
        "id" to id, "type" to "direct", "display_mode" to "once", "title" to "Judul $id", "body" to "Isi $id",
        "created_at" to "2026-12-%02dT08:00:00Z".format(day),
    )

    @Test
    fun onOpenAnnouncementFollowsTheLockDialogOnceThenEveryOpen() {
        announcements.writeText(
            announcements.readText().replace("\"action_url\"", "\"image_url\": \"$base/api/plugins/none.png\", \"action_url\"")
        )
        // Marks the referral prompt and the paywall as shown, so only announcements follow the
        // lock dialog.
        ReferralDialog.markShown(context)
        FreePaywallManager.markShown(context)
        val first = start()
        // No announcement appears while the lock dialog is open.
        assertNull(shown(R.id.announcementTitle))
        first.get().lockDialog!!.dismiss()

        idleUntil { announcementTitled("Selamat datang di JetStream") != null }
        val dialog = shown(R.id.announcementTitle)!!
        assertEquals("PENGUMUMAN", dialog.text(R.id.announcementBadge))
        assertEquals("Pengumuman ini tampil sekali saat aplikasi dibuka.", dialog.text(R.id.announcementBody))
        assertEquals(View.VISIBLE, dialog.requireViewById<View>(R.id.announcementImage).visibility)
        dialog.click(R.id.announcementActionBtn)
        // The action button opens the announcement's URL.
        assertEquals("https://example.com/info", shadowOf(first.get()).nextStartedActivity.dataString)
        // Closing runs AnnouncementModalAction: the queued direct one follows.
        idleUntil { announcementTitled("Pemeliharaan server") != null }
        assertFalse(dialog.isShowing)
        shown(R.id.announcementTitle)!!.click(R.id.announcementCloseBtn)
        // The first activity is closed before the second start.
        first.pause().stop().destroy()

        // The once-only direct announcement was already shown, so this start queues none. Its
        // on-open announcement has no image.
        val second = start(queued = false)
        second.get().lockDialog!!.dismiss()
        idleUntil { announcementTitled("Tips") != null }
        assertEquals(View.GONE, shown(R.id.announcementTitle)!!.requireViewById<View>(R.id.announcementImage).visibility)
    }

    @Test
    fun directAnnouncementsAreNotifiedOnceShownInTurnAndPolled() {
        // Grants the notification permission so direct announcements also become notifications.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReferralDialog.markShown(context)
        FreePaywallManager.markShown(context)
        announcements.writeText(mapper.writeValueAsString(mapOf("announcements" to listOf(direct("a", 1), direct("b", 2)))))
        val activity = start().get()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        assertNotNull(manager.getNotificationChannel(AnnouncementManager.CHANNEL_ID))
        // The first poll notifies both direct announcements, on the announcement channel.
        assertEquals(
            setOf("Judul a", "Judul b"),
            notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()
        )
        assertTrue(notifications.allNotifications.all { it.channelId == AnnouncementManager.CHANNEL_ID })
        // Clears the posted notifications so the later check sees only new ones.
        manager.cancelAll()

        activity.lockDialog!!.dismiss()
        // Newest first: "b" has the later created_at, so it shows before "a".
        for (title in listOf("Judul b", "Judul a")) {
            idleUntil { announcementTitled(title) != null }
            assertEquals("PENTING", shown(R.id.announcementTitle)!!.text(R.id.announcementBadge))
            shown(R.id.announcementTitle)!!.click(R.id.announcementCloseBtn)
        }
        idleUntil { shown(R.id.announcementTitle) == null }

        announcements.writeText(mapper.writeValueAsString(mapOf("announcements" to listOf(direct("a", 1), direct("b", 2), direct("c", 3)))))
        // Advances the main looper five minutes so the next poll runs. Only "c" is new, so only
        // "c" is notified.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        idleUntil { announcementTitled("Judul c") != null }
        assertEquals(listOf("Judul c"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun freePaywallShowsWhenDueOpensActivationAndThenTheAnnouncement() {
        ReferralDialog.markShown(context)
        val activity = start().get()
        assertEquals(24L, FreePaywallManager.cachedConfig(activity).intervalHours)
        activity.lockDialog!!.dismiss()

        idleUntil { shown(R.id.paywallUpgradeBtn) != null }
        val paywall = shown(R.id.paywallUpgradeBtn)!!
        // Once the paywall is shown, it is no longer due.
        assertFalse(FreePaywallManager.shouldShow(activity))
        paywall.click(R.id.paywallUpgradeBtn)
        assertEquals(DeviceActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Closing runs FreePaywallAction: the on-open announcement follows.
        idleUntil { announcementTitled("Selamat datang di JetStream") != null }
        assertFalse(paywall.isShowing)
    }

    @Test
    fun referralPromptShowsOwnCodeAndClaimsAFriendsCodeOnce() {
        val activity = start().get()
        activity.lockDialog!!.dismiss()
        idleUntil { shown(R.id.referralSubmitBtn) != null }
        val prompt = shown(R.id.referralSubmitBtn)!!
        val deviceId = LicenseManager.getDeviceId(activity)

        prompt.click(R.id.referralOpenSiteBtn)
        // The site button opens a confirmation dialog, and its positive button copies this
        // device's own referral code.
        idleUntil { ShadowDialog.getLatestDialog() !== prompt }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Kode disalin: ${standIn.referralCode(deviceId)}", ShadowToast.getTextOfLatestToast())

        val input = prompt.requireViewById<EditText>(R.id.referralFriendCodeInput)
        val submit = prompt.requireViewById<View>(R.id.referralSubmitBtn)
        // "ab1" fails the 5-character check on the device, which sets an error on the field.
        input.setText("ab1")
        submit.performClick()
        assertEquals("Kode harus 5 karakter", input.error?.toString())
        assertTrue(submit.isEnabled) // no request went out: one disables it until it ends

        // Resets the toast first, so the wait picks up the toast from this claim.
        fun claim(code: String): String {
            ShadowToast.reset()
            input.setText(code)
            submit.performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Kode referral tidak valid atau sudah digunakan.", claim("ZZZZZ"))
        assertTrue(prompt.isShowing)
        val friend = standIn.referralCode("ANOTHER-DEVICE")
        assertEquals("Kode referral berhasil disimpan!", claim(friend.lowercase()))
        assertFalse(prompt.isShowing)
        assertEquals(friend, standIn.claimedReferral(deviceId))
        // After a successful claim, the prompt is no longer eligible.
        assertFalse(ReferralDialog.isEligible(activity))
    }

    @Test
    fun trialWelcomeWaitsForTheAnnouncementAndTheEngagementFlowFollows() {
        ReferralDialog.markShown(context)
        FreePaywallManager.markShown(context)
        val activity = start().get()
        activity.lockDialog!!.dismiss()
        idleUntil { announcementTitled("Selamat datang di JetStream") != null }

        // The trial welcome is requested while the on-open announcement is still showing.
        activity.maybeShowTrialWelcome(LicenseResponse(status = "ACTIVE", isActive = true, planType = "TRIAL"))
        // Lets pending work run; the welcome must still be absent while the announcement is open.
        idleUntil { true }
        assertNull(shown(R.id.trialStartBtn))
        shown(R.id.announcementTitle)!!.click(R.id.announcementCloseBtn)

        // The welcome comes before the queued direct announcement ...
        idleUntil { shown(R.id.trialStartBtn) != null }
        assertNull(shown(R.id.announcementTitle))
        shown(R.id.trialStartBtn)!!.click(R.id.trialStartBtn)
        // ... and its close runs TrialWelcomeDialogAction, whose engagement flow goes on to it.
        idleUntil { announcementTitled("Pemeliharaan server") != null }
    }
}
