/*
 * Tests the rules of device activation and guest payment: how GuestPaymentApi reads loose JSON for
 * plans, checkout and order status, and how ActivationFormat checks usernames and formats times
 * and order lines. It also checks how ActivationLicenseState turns a license reply into a kind, an
 * unlock flag and a badge, how ActivationOrderPoller caches statuses and stops at expiry against a
 * local backend, and how ActivationOrderState survives a Bundle round trip.
 */
package com.elvarex.cloudstream3

import android.os.Bundle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.ui.activation.ActivationFormat
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseState
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseState.Kind
import com.elvarex.cloudstream3.ui.activation.ActivationOrderPoller
import com.elvarex.cloudstream3.ui.activation.ActivationOrderState
import com.elvarex.cloudstream3.utils.GuestCheckoutResult
import com.elvarex.cloudstream3.utils.GuestOrderStatus
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.GuestPlanOption
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseResponse
import com.jetstream.standin.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import java.time.Instant
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class ActivationRulesTest {

    @Test
    fun guestPaymentApiReadsAliasesInfersSuccessAndFormatsPrices() {
        val api = GuestPaymentApi
        // Fields are found under several names (variant_id or id; name, title or label; amount,
        // price or price_formatted). The number 1234567 becomes Rp 1.234.567, ready text is kept,
        // a decimal string stays as written, v3 with no price is dropped, and product_id is copied
        // into every plan.
        assertEquals(
            listOf(
                GuestPlanOption("P1", "v1", "VIP 1 Bulan", "Rp 1.234.567"),
                GuestPlanOption("P1", "v2", "Promo", "Rp 5.000"),
                GuestPlanOption("P1", "v4", "Desimal", "15000.50"),
            ),
            api.parsePlans(
                """{"product_id":"P1","variants":[{"variant_id":"v1","name":"VIP 1 Bulan","amount":1234567},
                {"id":"v2","title":"Promo","price_formatted":"Rp 5.000"},{"id":"v3","label":"Tanpa harga"},
                {"id":"v4","label":"Desimal","price":"15000.50"}]}""",
            ),
        )
        // A bare array also works: with no product id the variant id fills both fields, and 999
        // needs no thousands separator.
        assertEquals(listOf(GuestPlanOption("a", "a", "A", "Rp 999")), api.parsePlans("""[{"id":"a","label":"A","price":999}]"""))
        // An explicit success false rejects the reply even when it has plans, and an empty plan
        // list also gives null.
        assertNull(api.parsePlans("""{"success":false,"plans":[{"label":"A","price":1}]}"""))
        assertNull(api.parsePlans("""{"plans":[]}"""))

        // The order fields may sit in a nested order object in camelCase while checkout_url stays
        // at the top. The text total 20000 and the number discount 5000 both become Rupiah, and
        // 90.7 seconds is cut to 90, not rounded.
        assertEquals(
            GuestCheckoutResult(true, "X1", "Rp 20.000", "Rp 5.000", "QR", "2030-01-01T00:00:00Z", "u", false, expiresInSeconds = 90),
            api.parseCheckout(
                """{"order":{"orderId":"X1","total":"20000","discount":5000,"qr_string":"QR","expiresAt":"2030-01-01T00:00:00Z",
                "expiresInSeconds":"90.7"},"checkout_url":"u"}""",
            ),
        )
        // Without a success flag: a QRIS payload is success, an order number beside an error is not.
        assertTrue(api.parseCheckout("""{"qris":"Q"}""")!!.success)
        // The error text is passed through unchanged.
        assertEquals(false to "Kode voucher tidak valid.", api.parseCheckout("""{"order_id":"X","error":"Kode voucher tidak valid."}""")!!.let { it.success to it.error })
        // An explicit flag beats the inferred one.
        assertFalse(api.parseCheckout("""{"success":false,"qris_payload":"Q"}""")!!.success)
        // A reply that is not JSON gives null instead of throwing.
        assertNull(api.parseCheckout("Bad Gateway"))
        // The order number is the path segment after orders/, without the query.
        assertEquals("JS1", api.extractOrderNumber("http://h/api/payment/orders/JS1?device_id=x"))

        assertTrue(api.parseOrderStatus("""{"status":"paid"}""")!!.active)
        // An explicit is_active false wins over a completed status.
        assertFalse(api.parseOrderStatus("""{"status":"COMPLETED","is_active":false}""")!!.active)
        // A reply wrapped in data is unwrapped, and snake_case and camelCase keys can be mixed.
        assertEquals(
            GuestOrderStatus("PENDING", false, null, 90, repoUrl = "r"),
            api.parseOrderStatus("""{"data":{"status":"PENDING","expires_in_seconds":90,"repoUrl":"r"}}"""),
        )
    }

    @Test
    fun activationFormatRules() {
        val f = ActivationFormat
        // Trimmed, the leading @ removed, and lowercased.
        assertEquals("my_name1", f.normalizeTelegramUsername(" @My_Name1 "))
        // Four letters, 33 letters, a dash and a bare @ are all rejected; each input is also the
        // assertion message, so a failure names it.
        listOf("abcd", "a".repeat(33), "with-dash", "@").forEach { assertNull(it, f.normalizeTelegramUsername(it)) }

        val now = Instant.now()
        assertTrue(f.isPastExpiry(now.minusSeconds(1).toString()))
        // Unparseable or missing times never count as past.
        assertFalse(f.isPastExpiry("kemarin") || f.isPastExpiry(null) || f.isPastExpiry(now.plusSeconds(60).toString()))
        // 90.9 s from now shows 1:30: the extra 0.9 s covers the time before formatCountdown reads
        // the clock, and partial seconds are dropped.
        assertEquals("Sisa waktu: 1:30", f.formatCountdown(now.plusMillis(90_900).toString()))
        assertNull(f.formatCountdown(now.minusSeconds(1).toString()))
        // The 30 s margin keeps the whole minutes stable while the test runs.
        fun trialLeft(d: Duration) = f.formatTrialRemaining(now.plus(d).plusSeconds(30).toString())
        // 27 h 20 min shows only days and hours, 125 min shows hours and minutes, and under an
        // hour only minutes are shown.
        assertEquals("Sisa masa uji coba: 1 hari 3 jam", trialLeft(Duration.ofMinutes(27 * 60 + 20)))
        assertEquals("Sisa masa uji coba: 2 jam 5 menit", trialLeft(Duration.ofMinutes(125)))
        assertEquals("Sisa masa uji coba: 59 menit", trialLeft(Duration.ofMinutes(59)))
        assertNull(f.formatTrialRemaining(now.minusSeconds(5).toString()))

        // The order number and the totals go on separate lines, with total and discount joined by
        // a middle dot.
        assertEquals("Order: JS1\nTotal: Rp 10.000 · Diskon: Rp 5.000", f.formatOrderLines("JS1", "Rp 10.000", "Rp 5.000"))
        // A null order, a blank discount and an unparseable expiry each drop their part.
        assertEquals("Total: Rp 1", f.formatOrderLines(null, "Rp 1", " ", "bukan tanggal"))
        // The default time zone is set to UTC so the formatted times do not depend on the machine,
        // and it is restored in finally so other tests keep theirs.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("3 Mei 2026, 07:05", f.formatExpiryDate("2026-05-03T07:05:00Z"))
            // In the order lines, the expiry shows only the time of day.
            assertEquals("Order: JS1\nTotal: Rp 1\nBayar sebelum 07:05", f.formatOrderLines("JS1", "Rp 1", null, "2026-05-03T07:05:00Z"))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertTrue(f.isLifetimeLabel("Paket Seumur Hidup") && !f.isLifetimeLabel("VIP 12 Bulan"))
    }

    @Test
    fun licenseStateFollowsTrialExpiryAndTheLicensedFlag() {
        val past = Instant.now().minusSeconds(60).toString()
        val future = Instant.now().plusSeconds(3600).toString()
        // Reduces each result to kind, unlock flag and badge, so one comparison checks all three.
        fun state(l: LicenseResponse?, licensed: Boolean) =
            ActivationLicenseState.from(l, licensed).let { Triple(it.kind, it.isUnlocked, it.badgeText) }
        val trial = LicenseResponse(status = "ACTIVE", isActive = true, planType = "TRIAL", expiresAt = future)
        // No license reply means unregistered, whatever the licensed flag says.
        assertEquals(Triple(Kind.UNREGISTERED, false, "BELUM TERDAFTAR"), state(null, true))
        assertEquals(Triple(Kind.TRIAL, true, "TRIAL AKTIF"), state(trial, true))
        // For an active trial, the licensed flag changes the unlock flag but not the badge.
        assertEquals(Triple(Kind.TRIAL, false, "TRIAL AKTIF"), state(trial, false))
        // A trial past its expiry becomes free with the trial-ended badge, as does a free plan
        // that was a trial; an expired paid plan gets the subscription-ended badge.
        assertEquals(Triple(Kind.FREE, false, "MASA UJI COBA BERAKHIR"), state(trial.copy(expiresAt = past), true))
        assertEquals(Triple(Kind.FREE, false, "MASA UJI COBA BERAKHIR"), state(LicenseResponse(planType = "FREE", tier = "TRIAL", wasTrial = true), false))
        assertEquals(Triple(Kind.FREE, false, "LANGGANAN BERAKHIR"), state(LicenseResponse(planType = "VIP", expiresAt = past), true))

        val vip = LicenseResponse(status = "ACTIVE", isActive = true, planType = "VIP")
        assertEquals(Triple(Kind.VIP, true, "VIP AKTIF"), state(vip, true))
        // VIP with no expiry is lifetime, VIP with a future expiry is not, and a plan named
        // vip_lifetime is lifetime even with an expiry.
        assertEquals(
            listOf(true, false, true),
            listOf(vip, vip.copy(expiresAt = future), vip.copy(planType = "vip_lifetime", expiresAt = future))
                .map { ActivationLicenseState.from(it, true).isLifetime },
        )
    }

    @Test
    fun orderPollerReusesAFreshStatusAndStopsAtExpiry() {
        val standIn = BackendStandIn()
        // The local BackendStandIn serves every request, and the endpoints point at it for the
        // whole test.
        JetstreamEndpoints.setCustomBaseUrl(standIn.start())
        try {
            var expired = false
            var active = false
            val expiring = ActivationOrderPoller()
            // Started with an expiry already in the past, so this poller is expected to call only
            // its expiry callback, which is checked at the end.
            expiring.start("JS000009", "DEV-1", Instant.now().minusSeconds(1).toString(), { active = true }, { expired = true })

            val plan = GuestPlanOption("vip_1m", "vip_1m", "VIP 1 Bulan", "Rp 15.000")
            // A real checkout against the local backend creates a pending order to poll.
            val order = runBlocking { GuestPaymentApi.checkout("DEV-1", plan, null, null) }!!.orderNumber!!
            val poller = ActivationOrderPoller()
            runBlocking {
                assertEquals("PENDING", poller.fetchStatus(order, "DEV-1")?.status)
                standIn.markPaid(order)
                // A status younger than 5 s is reused, later a new one is fetched.
                assertEquals("PENDING", poller.fetchStatus(order, "DEV-1")?.status)
                // Waits 5.1 s, just past the 5 s window, so the next fetch goes to the backend.
                Thread.sleep(5_100)
                assertEquals("COMPLETED", poller.fetchStatus(order, "DEV-1")?.status)
            }
            // Waits for the first poller's expiry callback; that poller must never have reported
            // the order active.
            idleUntil(15_000) { expired }
            assertFalse(active)
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            standIn.stop()
        }
    }

    @Test
    fun orderStateSurvivesSaveAndRestore() {
        val plan = GuestPlanOption(null, "vip_3m", "VIP 3 Bulan", "Rp 40.000")
        val saved = ActivationOrderState().apply {
            wizardStep = 2
            orderNumber = "JS1"
            orderExpiresAt = "2030-01-01T00:00:00Z"
            qrString = "QR"
            orderAmount = "Rp 40.000"
            selectedPlan = plan
            telegramUsername = "my_name1"
        }
        // Saves into a fresh Bundle and restores into a new state, a full round trip.
        val restored = ActivationOrderState().apply { restoreFrom(Bundle().also(saved::saveTo)) }
        // The username set above comes back null; fields that were never set stay null, and isPaid
        // is false.
        assertEquals(
            listOf(2, false, "JS1", "2030-01-01T00:00:00Z", "QR", "Rp 40.000", null, null, plan, null),
            restored.run {
                listOf(wizardStep, isPaid, orderNumber, orderExpiresAt, qrString, orderAmount, orderDiscount, successExpiresAt, selectedPlan, telegramUsername)
            },
        )
        // A bundle without a plan keeps the current one; absent keys give step 1 and no order.
        val kept = ActivationOrderState().apply {
            selectedPlan = plan
            orderNumber = "JS2"
            // The empty bundle clears the order number JS2 but keeps the plan.
            restoreFrom(Bundle())
        }
        assertEquals(listOf(1, null, plan), listOf(kept.wizardStep, kept.orderNumber, kept.selectedPlan))
    }
}
