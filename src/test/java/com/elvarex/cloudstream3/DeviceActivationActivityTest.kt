package com.elvarex.cloudstream3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.ui.activation.ActivationOrderState
import com.elvarex.cloudstream3.ui.activation.ActivationTelegramStorage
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
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch

@RunWith(AndroidJUnit4::class)
class DeviceActivationActivityTest {
    /**
     * Backend shared by every test in this class; start() yields its base URL, and the tests read
     * or steer it through lastOrder, markPaid, linkedTelegram and licenceHold.
     */
    private val standIn = BackendStandIn()
    private lateinit var base: String
    /**
     * Every controller open() built, registered before setup, so tearDown still closes a screen
     * whose test failed halfway.
     */
    private val opened = mutableListOf<ActivityController<DeviceActivationActivity>>()

    @Before
    fun setUp() {
        // Clears the cached licence and the licensed flag, so each screen starts in the
        // not-yet-activated state unless a test sets a licence itself.
        LicenseManager.resetForTesting()
        base = standIn.start()
        JetstreamEndpoints.setCustomBaseUrl(base)
    }

    @After
    fun tearDown() {
        // onStop/onDestroy stop the poller and countdown of every screen a test opened.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        standIn.licenceHold?.countDown()
        standIn.stop()
    }

    /**
     * Adds the controller to opened before setup runs, then performs create, start and resume,
     * restoring from the given Bundle when one is passed.
     */
    private fun open(intent: Intent? = null, saved: Bundle? = null): DeviceActivationActivity =
        Robolectric.buildActivity(DeviceActivationActivity::class.java, intent)
            .also { opened += it }.let { if (saved == null) it.setup() else it.setup(saved) }.get()

    private fun DeviceActivationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DeviceActivationActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * isShown is true only when the view and all of its ancestors are visible, so a view inside a
     * hidden container counts as not shown.
     */
    private fun DeviceActivationActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun DeviceActivationActivity.cards() = findViewById<LinearLayout>(R.id.plansContainer)

    /** idleUntil, with the main looper's clock following real time so delayed main work runs. */
    private fun idleRealtime(timeoutMs: Long, done: () -> Boolean) {
        var last = System.currentTimeMillis()
        idleUntil(timeoutMs) {
            val now = System.currentTimeMillis()
            // Moves the paused main looper forward by the wall time since the previous check, so a
            // task posted 5 s ahead runs after about 5 s of real waiting. Two checks 300 ms apart
            // advance the looper clock by 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            done()
        }
    }

    private fun openWithPlans() = open().also { a -> idleUntil { a.cards().childCount == 4 } }

    /** Confirms the selected plan and waits out the 5 s preparing state until the QR shows. */
    private fun DeviceActivationActivity.checkoutAndWaitForQr() {
        click(R.id.confirmOrderBtn)
        // Both conditions are needed: the QR view must be visible and must have a bitmap. The 20 s
        // limit leaves room for the preparing delay.
        idleRealtime(20_000) { findViewById<ImageView>(R.id.qrImageView).let { it.isShown && it.drawable != null } }
    }

    @Test
    fun showsAndCopiesTheDeviceIdAndTheCachedLicenceState() {
        val a = open()
        val id = LicenseManager.getDeviceId(a)
        assertEquals(id, a.text(R.id.deviceIdText))
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        // Both the copy button and the whole ID container must copy the ID and show the same
        // toast.
        for (view in listOf(R.id.copyDeviceIdBtn, R.id.deviceIdContainer)) {
            // Empties the clipboard before each click, so the next assertion proves that this
            // click wrote the ID.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            a.click(view)
            assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals(a.getString(R.string.license_copied_toast, id), ShadowToast.getTextOfLatestToast())
        }
        // With no cached licence, the badge, subtitle and trial card show the inactive state.
        assertEquals("BELUM AKTIF", a.text(R.id.statusBadge))
        assertEquals("Aktifkan lisensi untuk membuka 32+ sumber streaming film & series.", a.text(R.id.activationSubtitleText))
        assertTrue(a.shown(R.id.trialCardContainer))
        assertEquals("Mulai Uji Coba Gratis 3 Hari", a.text(R.id.freeTrialBtn))

        idleUntil { LicenseManager.cachedLicense?.status == "INACTIVE" } // the screen's own verify
        // The trial from trial() ends 30 hours from now and shows as 1 day left, so the part day
        // is not counted up to 2.
        LicenseManager.resetForTesting(true, trial())
        val b = open()
        assertEquals("TRIAL 3 HARI", b.text(R.id.statusBadge))
        assertTrue(b.text(R.id.activationSubtitleText).startsWith("Sisa masa uji coba: 1 hari"))
        assertTrue(b.shown(R.id.backTrialBtn))
    }

    @Test
    fun plansLoadIntoCardsAndTheRetryButtonLoadsAgain() {
        // ServerSocket(0) takes a free port and use closes it at once, so the URL points at a port
        // with no listener and the plan request fails.
        JetstreamEndpoints.setCustomBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val a = open()
        idleUntil { a.shown(R.id.plansErrorText) }
        assertEquals("Gagal memuat paket dari server. Silakan periksa koneksi atau coba lagi.", a.text(R.id.plansErrorText))
        // With no plans loaded, the confirm button stays hidden, and the step-1 next button
        // refuses to go on without a selected plan.
        assertFalse(a.shown(R.id.confirmOrderBtn))
        a.click(R.id.telegramNextBtn)
        assertEquals("Silakan pilih salah satu paket lisensi terlebih dahulu.", ShadowToast.getTextOfLatestToast())

        JetstreamEndpoints.setCustomBaseUrl(base)
        a.click(R.id.plansRetryBtn)
        idleUntil { a.cards().childCount == 4 }
        assertFalse(a.shown(R.id.plansErrorText))
        val cards = (0 until 4).map { a.cards().getChildAt(it) }
        // A hidden TextView counts as null, so the list below also checks which badges are
        // visible.
        fun TextView.visibleText() = if (isShown) text.toString() else null
        assertEquals(
            listOf(
                listOf("VIP 1 Bulan", "Rp 15.000", null), listOf("VIP 3 Bulan", "Rp 40.000", null),
                listOf("VIP 12 Bulan", "Rp 90.000", "HEMAT 50%"), listOf("VIP Lifetime", "Rp 150.000", "TERPOPULER"),
            ),
            cards.map { c -> listOf(R.id.planTitleText, R.id.planPriceText, R.id.planBadgeText).map { c.findViewById<TextView>(it).visibleText() } },
        )
        // The first card is selected by default, and the summary and button show its price.
        // Clicking card 3 moves the selection and the button shows the new price.
        assertEquals(listOf(true, false, false, false), cards.map { it.isSelected })
        assertEquals("Lisensi dipilih: VIP 1 Bulan (Rp 15.000)", a.text(R.id.selectedPlanSummaryText))
        assertEquals("Lanjut Pembayaran (Rp 15.000)", a.text(R.id.confirmOrderBtn))
        cards[2].performClick()
        assertEquals(listOf(false, false, true, false), cards.map { it.isSelected })
        assertEquals("Lanjut Pembayaran (Rp 90.000)", a.text(R.id.confirmOrderBtn))
    }

    @Test
    fun optionalSectionTogglesAndTheTelegramUsernameIsCheckedStoredAndLinked() {
        val a = openWithPlans()
        val id = LicenseManager.getDeviceId(a)
        // Each click flips the optional section and swaps the toggle label between its open and
        // closed text.
        a.click(R.id.toggleOptionalSectionBtn)
        assertTrue(a.shown(R.id.optionalInputsContainer))
        assertEquals("- Tutup Kode Referral & Telegram ▴", a.text(R.id.toggleOptionalSectionBtn))
        a.click(R.id.toggleOptionalSectionBtn)
        assertFalse(a.shown(R.id.optionalInputsContainer))
        assertEquals("+ Punya Kode Referral atau Telegram? (Opsional) ▾", a.text(R.id.toggleOptionalSectionBtn))

        val input = a.findViewById<EditText>(R.id.telegramUsernameInput)
        // "ab-c" is refused, since it has a hyphen and fewer than 5 characters. The wizard stays
        // on step 1.
        input.setText("ab-c")
        a.click(R.id.telegramNextBtn)
        assertEquals(
            "Username Telegram tidak valid. Gunakan 5-32 karakter: huruf, angka, dan garis bawah.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertEquals("Langkah 1 dari 2 · Pilih Paket", a.text(R.id.wizardStepText))

        // The surrounding spaces and the leading @ are dropped and the name is lowercased before
        // it is stored and sent, so " @My_Name1 " becomes "my_name1".
        input.setText(" @My_Name1 ")
        a.click(R.id.telegramNextBtn)
        assertEquals("Langkah 2 dari 2 · Bayar QRIS", a.text(R.id.wizardStepText))
        assertEquals("my_name1", ActivationTelegramStorage.load(a))
        idleUntil { standIn.linkedTelegram(id) == "my_name1" && standIn.lastOrder != null }
        assertEquals("my_name1", standIn.lastOrder!!.telegramUsername)

        // Back on step 1, a blank username followed by confirm removes the stored name.
        a.click(R.id.wizardBackBtn)
        input.setText("  ")
        a.click(R.id.confirmOrderBtn)
        assertNull(ActivationTelegramStorage.load(a))
    }

    @Test
    fun confirmChecksOutAtTheStandInAndShowsTheQrOrder() {
        val a = openWithPlans()
        // The voucher field is usable on step 1, while the referral field needs the optional
        // section opened first.
        a.findViewById<EditText>(R.id.voucherInput).setText("hemat5")
        a.click(R.id.toggleOptionalSectionBtn)
        a.findViewById<EditText>(R.id.referralInput).setText("FRIEND1")
        a.click(R.id.confirmOrderBtn)
        assertEquals("Langkah 2 dari 2 · Bayar QRIS", a.text(R.id.wizardStepText))
        // Right after confirm, step 2 shows the preparing text until the QR arrives.
        assertEquals("Menyiapkan pembayaran…", a.text(R.id.paymentStatusPollText))
        idleRealtime(20_000) { a.findViewById<ImageView>(R.id.qrImageView).drawable != null && a.shown(R.id.orderCountdownText) }

        val order = standIn.lastOrder!!
        // The order carries this device's ID, the default first plan, and the voucher and referral
        // codes exactly as typed.
        assertEquals(listOf(LicenseManager.getDeviceId(a), "vip_1m", "hemat5", "FRIEND1"), listOf(order.deviceId, order.planId, order.voucher, order.referrer))
        assertTrue(a.shown(R.id.qrImageView) && a.shown(R.id.checkPaymentBtn))
        // Worked example: the plan price of Rp 15.000 minus the Rp 5.000 voucher discount gives a
        // total of Rp 10.000.
        assertTrue(a.text(R.id.orderInfoText).startsWith("Order: ${order.number}\nTotal: Rp 10.000 · Diskon: Rp 5.000\nBayar sebelum "))
        // The regex accepts 14 or 15 minutes left, which allows for time spent waiting. The order
        // lasts about 15 minutes.
        assertTrue(a.text(R.id.orderCountdownText).matches(Regex("Sisa waktu: 1[45]:\\d\\d · Bayar sebelum \\d\\d:\\d\\d")))
        assertEquals("Menunggu pembayaran... (otomatis dicek setiap 10 detik)", a.text(R.id.paymentStatusPollText))

        // An unknown voucher makes checkout fail. The screen returns to step 1 with a toast and
        // shows the plans again.
        a.click(R.id.wizardBackBtn)
        a.findViewById<EditText>(R.id.voucherInput).setText("BOGUS")
        a.click(R.id.confirmOrderBtn)
        idleUntil { a.text(R.id.wizardStepText).startsWith("Langkah 1") }
        assertEquals("Kode voucher tidak valid.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown(R.id.plansContainer))
    }

    @Test
    fun checkPaymentRefusesAnUnpaidOrderAndActivatesAPaidOne() {
        val a = openWithPlans()
        a.checkoutAndWaitForQr()
        a.click(R.id.checkPaymentBtn)
        val unpaid = "Pembayaran belum terkonfirmasi. Silakan selesaikan pembayaran QRIS atau tunggu beberapa detik."
        idleUntil { ShadowToast.showedToast(unpaid) }
        assertFalse(a.shown(R.id.successContainer))

        val order = standIn.lastOrder!!.number
        standIn.markPaid(order)
        // The screen verifies online after applying the licence; the stand-in's refusal is held
        // back so the applied state can be read.
        standIn.licenceHold = CountDownLatch(1)
        Thread.sleep(5_100) // a status younger than 5 s is reused
        // Runs after the order is paid: the screen applies the licence and shows the success
        // panel.
        a.click(R.id.checkPaymentBtn)
        idleUntil { a.shown(R.id.successContainer) }
        val license = LicenseManager.cachedLicense!!
        assertTrue(LicenseManager.isLicensed)
        assertEquals(listOf("VIP", "ACTIVE"), listOf(license.planType, license.status))
        // The one-month plan's expiry lies just under 30 days ahead when read here, and
        // Duration.toDays truncates, so the result is 29.
        assertEquals(29L, Duration.between(Instant.now(), Instant.parse(license.expiresAt)).toDays())
        val details = a.text(R.id.successDetailsText)
        assertTrue(details.startsWith("Device ID: ${LicenseManager.getDeviceId(a)}\nMasa Aktif: "))
        // A plan with an end date shows that date in the details, not the lifetime wording.
        assertFalse(details.contains("Selamanya"))
        assertFalse(a.shown(R.id.qrImageView))
    }

    @Test
    fun pollerBackAndRecreationFollowTheOrder() {
        // Built directly so that recreate() can be called on it later; it is still added to opened
        // for tearDown.
        val controller = Robolectric.buildActivity(DeviceActivationActivity::class.java).also { opened += it }.setup()
        val a = controller.get()
        idleUntil { a.cards().childCount == 4 }
        // "Back" stops polling: a paid order left on step 1 is not picked up.
        a.checkoutAndWaitForQr()
        a.click(R.id.wizardBackBtn)
        assertEquals("Langkah 1 dari 2 · Pilih Paket", a.text(R.id.wizardStepText))
        assertTrue(a.shown(R.id.plansContainer) && !a.shown(R.id.qrCardBox))
        standIn.markPaid(standIn.lastOrder!!.number)
        // runCatching absorbs the wait's failure once its 11 s run out. That span is longer than
        // the 10-second poll interval, so any poll left running would have found the paid order.
        runCatching { idleRealtime(11_000) { a.shown(R.id.successContainer) } }
        assertFalse(a.shown(R.id.successContainer))

        a.checkoutAndWaitForQr()
        val order = standIn.lastOrder!!.number
        // recreate() saves the instance state and rebuilds the activity, so the step, order number
        // and QR must come back from the saved Bundle.
        controller.recreate()
        val b = controller.get()
        assertEquals("Langkah 2 dari 2 · Bayar QRIS", b.text(R.id.wizardStepText))
        assertTrue(b.text(R.id.orderInfoText).startsWith("Order: $order\n"))
        assertNotNull(b.findViewById<ImageView>(R.id.qrImageView).drawable)
        // The recreated screen's poller finds the paid order by itself.
        standIn.markPaid(order)
        // The 15 s limit covers at least one full polling interval.
        idleUntil(15_000) { b.shown(R.id.successContainer) }

        // A step-2 state whose order expired 60 s ago, written into a Bundle through saveTo and
        // restored by open.
        val expired = ActivationOrderState().apply {
            wizardStep = 2
            orderNumber = "JS999999"
            orderExpiresAt = Instant.now().minusSeconds(60).toString()
            qrString = "000201"
        }
        val c = open(saved = Bundle().also(expired::saveTo))
        // An expired order hides the QR, shows the expired notice and disables the payment check.
        assertFalse(c.shown(R.id.qrImageView))
        assertEquals("QRIS kadaluarsa. Silakan buat pesanan baru.", c.text(R.id.paymentStatusPollText))
        assertFalse(c.findViewById<View>(R.id.checkPaymentBtn).isEnabled)
    }

    @Test
    fun freeTrialIsRefusedByTheStandInAndCachedLicencesCloseTheScreen() {
        val a = open()
        idleUntil { LicenseManager.cachedLicense?.status == "INACTIVE" } // the screen's own verify
        a.click(R.id.freeTrialBtn)
        idleUntil { ShadowToast.showedToast("Gagal mengaktifkan uji coba gratis. Pastikan koneksi internet aktif.") }
        assertFalse(a.isFinishing)

        // With an active trial cached, the trial button goes straight to MainActivity and finishes
        // this screen.
        LicenseManager.resetForTesting(true, trial())
        a.click(R.id.freeTrialBtn)
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // An active VIP licence closes the screen on open with the active toast, unless
        // EXTRA_FORCE_SHOW is set in the intent.
        LicenseManager.resetForTesting(true, LicenseResponse(status = "ACTIVE", isActive = true, planType = "VIP", tier = "VIP"))
        val forced = open(Intent(ApplicationProvider.getApplicationContext(), DeviceActivationActivity::class.java)
            .putExtra(DeviceActivationActivity.EXTRA_FORCE_SHOW, true))
        assertFalse(forced.isFinishing)
        val paid = open()
        assertTrue(paid.isFinishing)
        assertEquals(paid.getString(R.string.license_active_toast), ShadowToast.getTextOfLatestToast())
    }

    /**
     * An active trial licence ending 30 hours from now, used as the cached state.
     */
    private fun trial() = LicenseResponse(
        status = "ACTIVE", isActive = true, planType = "TRIAL", tier = "TRIAL",
        expiresAt = Instant.now().plus(Duration.ofHours(30)).toString(),
    )
}
