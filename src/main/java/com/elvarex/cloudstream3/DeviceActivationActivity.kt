/*
 * Walks a device through license activation: it shows the device ID for copying, loads purchasable
 * plans, and runs a two-step wizard where step 1 picks a plan and optional inputs and step 2 shows
 * a payment QR. Order details live in ActivationOrderState, which is saved and restored across
 * recreation, while ActivationViewBinder owns the views and their rendering. While an unpaid order
 * exists and the activity is started, ActivationOrderPoller checks that order and
 * ActivationCountdownTicker counts down to its expiry; onStop and onDestroy cancel both. A
 * confirmed payment goes through onPaymentSuccess, which clears the order and applies the license.
 */
package com.elvarex.cloudstream3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elvarex.cloudstream3.CommonActivity.showToast
import com.elvarex.cloudstream3.ui.activation.ActivationCountdownTicker
import com.elvarex.cloudstream3.ui.activation.ActivationFormat
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseState
import com.elvarex.cloudstream3.ui.activation.ActivationLicenseSync
import com.elvarex.cloudstream3.ui.activation.ActivationOrderPoller
import com.elvarex.cloudstream3.ui.activation.ActivationOrderState
import com.elvarex.cloudstream3.ui.activation.ActivationTelegramStorage
import com.elvarex.cloudstream3.ui.activation.ActivationViewBinder
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.Coroutines.main
import com.elvarex.cloudstream3.utils.GuestPaymentApi
import com.elvarex.cloudstream3.utils.GuestPlanOption
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.UIHelper
import kotlinx.coroutines.delay
import java.lang.ref.WeakReference

class DeviceActivationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any handler is attached; the ticker callbacks and helper methods
     * read it, so none of them may run before onCreate.
     */
    internal lateinit var binder: ActivationViewBinder
    internal val orderState = ActivationOrderState()
    internal val poller = ActivationOrderPoller()

    internal var isCheckingPayment = false

    /**
     * The first callback decides each tick: STOP once the activity is ending or the order is paid,
     * KEEP while renderCountdown accepts the stored expiry, and EXPIRE otherwise, including when
     * orderExpiresAt is null. The second callback cancels polling and hides the QR.
     */
    internal val countdownTicker = ActivationCountdownTicker(
        {
            if (isFinishing || isDestroyed || orderState.isPaid) {
                ActivationCountdownTicker.Verdict.STOP
            } else {
                val exp = orderState.orderExpiresAt
                val kept = exp != null && binder.renderCountdown(exp)
                if (kept) ActivationCountdownTicker.Verdict.KEEP else ActivationCountdownTicker.Verdict.EXPIRE
            }
        },
        {
            poller.cancel()
            binder.hideExpiredQr()
        }
    )

    companion object {
        const val EXTRA_FORCE_SHOW = "extra_force_show"

        // Volatile so a reference written on the main thread is seen by callers on other threads.
        // It is weak, so holding it does not keep a destroyed activity alive.
        @Volatile
        private var instanceRef: WeakReference<DeviceActivationActivity>? = null

        // Returns true only when the referenced activity still exists and is neither finishing nor
        // destroyed.
        fun isShowing(): Boolean {
            val ref = instanceRef ?: return false
            val ctx = ref.get() ?: return false
            return !ctx.isFinishing && !ctx.isDestroyed
        }

        // Returns without closing anything when the instance was opened with EXTRA_FORCE_SHOW.
        // This applies even to the background license check started in onCreate.
        fun dismissIfShowing() {
            val ref = instanceRef ?: return
            val ctx = ref.get() ?: return
            if (ctx.intent?.getBooleanExtra(EXTRA_FORCE_SHOW, false) == true) {
                return
            }
            if (!ctx.isFinishing && !ctx.isDestroyed) {
                ctx.finish()
                // If this was the only activity in the task, open the main screen.
                if (ctx.isTaskRoot) {
                    try {
                        // Any failure to start MainActivity is swallowed, so dismissal itself
                        // never throws.
                        ctx.startActivity(Intent(ctx, MainActivity::class.java))
                    } catch (_: Throwable) {}
                }
            }
        }

        fun pendingIntervalMs(elapsedMs: Long): Long =
            ActivationOrderPoller.pendingIntervalMs(elapsedMs)

        // Returns null for a name it rejects; the confirm handler treats null as a validation
        // error and aborts.
        fun normalizeTelegramUsername(raw: String): String? =
            ActivationFormat.normalizeTelegramUsername(raw)

        internal const val PAYMENT_UI_REVEAL_DELAY_MS = 5_000L
    }

    /**
     * Evaluated on each access. onCreate calls Globals.updateTv first, so the layout choice and
     * the binder's TV flag agree.
     */
    private val isTv: Boolean get() = Globals.isLayout(6)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Globals.updateTv(this)
        // Set before anything can finish, so isShowing and dismissIfShowing see this instance from
        // here on.
        instanceRef = WeakReference(this)
        setContentView(
            if (isTv) R.layout.activity_device_activation_tv else R.layout.activity_device_activation
        )

        UIHelper.setNavigationBarColorCompat(this, R.attr.primaryBlackBackground)
        binder = ActivationViewBinder(this, isTv)
        binder.bindViews()

        if (!isTv) {
            UIHelper.enableEdgeToEdgeCompat(this)
            UIHelper.fixSystemBarsPadding(binder.mainScrollView, applyNav = true)
        }

        // Read once; the copy helper and every button handler capture this value.
        val deviceId = LicenseManager.getDeviceId(this)
        binder.deviceIdText.text = deviceId

        // Restored before any rendering, so the step and QR branches below see the saved order.
        savedInstanceState?.let(orderState::restoreFrom)

        fun copyDeviceId() {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
            showToast(getString(R.string.license_copied_toast, deviceId), Toast.LENGTH_SHORT)
        }
        binder.copyDeviceIdBtn.setOnClickListener { copyDeviceId() }
        binder.deviceIdContainer.setOnClickListener { copyDeviceId() }

        val isPaidNow = ActivationLicenseSync.isPaidVipActive(
            LicenseManager.cachedLicense,
            LicenseManager.isLicensed
        )
        val forceShow = intent.getBooleanExtra(EXTRA_FORCE_SHOW, false)
        // Only a fresh start closes immediately for an active paid license; a recreated activity
        // stays open. The return skips all button and plan setup.
        if (savedInstanceState == null && isPaidNow && !forceShow) {
            showToast(R.string.license_active_toast, Toast.LENGTH_SHORT)
            finish()
            if (isTaskRoot) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            return
        }

        setupButtons(deviceId)
        fetchAndRenderPlans(deviceId)
        updateLicenseUiState()

        orderState.telegramUsername = ActivationTelegramStorage.load(this)
        binder.telegramUsernameInput.setText(orderState.telegramUsername ?: "")
        // Auto-expand optional section if previously filled
        if (orderState.telegramUsername?.isNotBlank() == true) {
            binder.optionalInputsContainer?.visibility = View.VISIBLE
            (binder.toggleOptionalSectionBtn as? TextView)?.text = "- Tutup Kode Referral & Telegram ▴"
        }

        if (orderState.isPaid) {
            binder.showPaymentSuccess(deviceId, orderState.successExpiresAt, orderState.selectedPlan)
        } else {
            showStep(orderState.wizardStep)
            // The QR is rebuilt only when step 2 was restored with both an order number and a QR
            // string; polling itself starts in onStart.
            if (orderState.wizardStep == 2 &&
                !orderState.orderNumber.isNullOrBlank() &&
                !orderState.qrString.isNullOrBlank()
            ) {
                orderState.qrString?.let { binder.renderQr(it) }
                binder.qrLoadingBar.visibility = View.GONE
                binder.qrImageView.visibility = View.VISIBLE
                binder.qrCardBox.visibility = View.VISIBLE
                binder.checkPaymentBtn.visibility = View.VISIBLE
                binder.orderInfoText.visibility = View.VISIBLE
                binder.orderInfoText.text = ActivationFormat.formatOrderLines(
                    orderState.orderNumber,
                    orderState.orderAmount,
                    orderState.orderDiscount,
                    orderState.orderExpiresAt
                )
                binder.paymentStatusPollText.visibility = View.VISIBLE
                binder.paymentStatusPollText.text = "Menunggu pembayaran... (otomatis dicek setiap 10 detik)"
                countdownTicker.start()
            }
        }

        // Verifies the license in the background and ignores any exception. A paid result closes
        // the screen through dismissIfShowing on the main thread.
        if (!forceShow) {
            ioSafe {
                try {
                    val result = LicenseManager.verify(this@DeviceActivationActivity)
                    if (ActivationLicenseSync.isPaidVipActive(result, result.isActive)) {
                        main { dismissIfShowing() }
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    private fun setupButtons(deviceId: String) {
        binder.plansRetryBtn?.setOnClickListener {
            fetchAndRenderPlans(deviceId)
        }

        binder.toggleOptionalSectionBtn?.setOnClickListener {
            // Treats any state other than VISIBLE, including a missing container, as collapsed.
            val isVisible = binder.optionalInputsContainer?.visibility == View.VISIBLE
            binder.optionalInputsContainer?.visibility = if (isVisible) View.GONE else View.VISIBLE
            (binder.toggleOptionalSectionBtn as? TextView)?.text = if (isVisible) {
                "+ Punya Kode Referral atau Telegram? (Opsional) ▾"
            } else {
                "- Tutup Kode Referral & Telegram ▴"
            }
        }

        binder.freeTrialBtn.setOnClickListener {
            // With a trial already active, the button just leaves the screen; otherwise
            // verifyTrial runs off the main thread.
            if (ActivationLicenseSync.isTrialActive(LicenseManager.cachedLicense)) {
                finish()
                if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
                return@setOnClickListener
            }
            showToast("Memeriksa & mengaktifkan uji coba gratis...", Toast.LENGTH_SHORT)
            ioSafe { verifyTrial(this) }
        }

        binder.telegramNextBtn.setOnClickListener {
            // Routes through the confirm handler so both buttons share its validation.
            binder.confirmOrderBtn.performClick()
        }

        binder.wizardBackBtn.setOnClickListener {
            // Acts only from step 2. It stops polling but leaves the order fields set, so a later
            // onStart still finds orderNumber and restarts polling.
            if (orderState.wizardStep == 2) {
                poller.cancel()
                showStep(1)
            }
        }

        // The steps run in a fixed order: reject if already paid, require a plan, then validate
        // the name. An invalid name aborts before the wizard moves. Input such as "  name " is
        // trimmed first, and only the normalized form is stored and linked. A blank field clears
        // the saved name. Linking runs in the background and does not hold up checkout.
        binder.confirmOrderBtn.setOnClickListener {
            if (orderState.isPaid) return@setOnClickListener
            val plan = orderState.selectedPlan
            if (plan == null) {
                showToast("Silakan pilih salah satu paket lisensi terlebih dahulu.", Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            val telegram = binder.telegramUsernameInput.text?.toString()?.trim().orEmpty()
            if (telegram.isNotBlank()) {
                val normalized = normalizeTelegramUsername(telegram)
                if (normalized == null) {
                    showToast(
                        "Username Telegram tidak valid. Gunakan 5-32 karakter: huruf, angka, dan garis bawah.",
                        Toast.LENGTH_LONG
                    )
                    return@setOnClickListener
                }
                orderState.telegramUsername = normalized
                ActivationTelegramStorage.save(this, normalized)
                ioSafe { linkTelegram(deviceId, normalized) }
            } else {
                orderState.telegramUsername = null
                ActivationTelegramStorage.save(this, null)
            }
            showStep(2)
            proceedToCheckout(deviceId, plan)
        }

        binder.checkPaymentBtn.setOnClickListener {
            // The flag blocks double taps while a check is running. It is reset on the main thread
            // after the request.
            if (orderState.isPaid || isCheckingPayment) return@setOnClickListener
            isCheckingPayment = true
            binder.checkPaymentBtn.isEnabled = false
            showToast(R.string.license_checking, Toast.LENGTH_SHORT)
            // checkPayment runs off the main thread and is expected to reset the flag and
            // re-enable the button.
            ioSafe { checkPayment(deviceId, this) }
        }

        // Shared by both exit buttons: finish, and open MainActivity only when nothing else is in
        // the task.
        val onReturnToApp = {
            finish()
            if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
        }
        binder.backTrialBtn.setOnClickListener { onReturnToApp() }
        binder.startWatchingBtn.setOnClickListener { onReturnToApp() }
    }

    /**
     * Derives a display state from the cached license and the licensed flag, then hands it to the
     * binder.
     */
    internal fun updateLicenseUiState() {
        val state = ActivationLicenseState.from(
            LicenseManager.cachedLicense,
            LicenseManager.isLicensed
        )
        binder.renderLicenseState(state)
    }

    internal fun showStep(step: Int) {
        // Stored first, so later reads such as the back handler's step check see the new step.
        // Step 1 also refreshes the license UI, since the trial or license may have changed.
        orderState.wizardStep = step
        binder.updateStepViews(
            step,
            orderState.plansLoaded,
            orderState.plansLoadFailed,
            ActivationLicenseSync.isTrialActive(LicenseManager.cachedLicense)
        )
        if (step == 1) {
            updateLicenseUiState()
        }
        binder.requestStepFocus(step)
    }

    /**
     * Shows the spinner and hides both error views before the request; renderPlans runs on the
     * main thread. The retry button reuses this method.
     */
    private fun fetchAndRenderPlans(deviceId: String) {
        binder.plansLoadingBar.visibility = View.VISIBLE
        binder.plansErrorText.visibility = View.GONE
        binder.plansErrorLayout?.visibility = View.GONE

        ioSafe {
            val plans = GuestPaymentApi.fetchPlans()
            main { renderPlans(plans) }
        }
    }

    internal fun onPlanClicked(plan: GuestPlanOption, selectedCard: View) {
        if (orderState.isPaid) return
        // Picking a different plan cancels polling for the old plan's order. The QR and check
        // button stay visible only while step 2 is showing. Re-clicking the same plan only
        // re-highlights it.
        if (orderState.selectedPlan != plan) {
            if (orderState.wizardStep != 2) {
                binder.qrCardBox.visibility = View.GONE
                binder.checkPaymentBtn.visibility = View.GONE
            }
            poller.cancel()
        }
        orderState.selectedPlan = plan
        binder.highlightSelectedPlan(selectedCard, plan)
    }

    private fun proceedToCheckout(deviceId: String, plan: GuestPlanOption) {
        if (orderState.isPaid) return

        // Voucher and referral are read on the main thread before the background work starts.
        val voucher = binder.voucherInput.text?.toString()?.trim().orEmpty()
        val referral = binder.referralInput.text?.toString()?.trim().orEmpty()

        // Reset visibility and show spinner while loading
        binder.qrCardBox.visibility = View.VISIBLE
        binder.qrLoadingBar.visibility = View.VISIBLE
        binder.qrImageView.visibility = View.GONE
        binder.orderInfoText.visibility = View.GONE
        binder.checkPaymentBtn.visibility = View.GONE

        binder.paymentStatusPollText.visibility = View.VISIBLE
        binder.paymentStatusPollText.text = "Menyiapkan pembayaran…"
        showToast("Menyiapkan pembayaran…", Toast.LENGTH_SHORT)

        // The preparing state is shown for at least 5 s after checkout started (ProceedToCheckout.kt).
        val started = System.currentTimeMillis()
        // The six-argument call resolves to a different proceedToCheckout overload, which receives
        // the start time.
        ioSafe { proceedToCheckout(this, deviceId, plan, voucher, referral, started) }
    }

    internal fun onPaymentSuccess(expiresAt: String?, repoUrl: String? = null) {
        // The isPaid guard makes repeated success reports a no-op. Clearing the order fields keeps
        // onStart from restarting polling and leaves only success data in saved state.
        if (orderState.isPaid) return
        orderState.isPaid = true
        poller.cancel()
        poller.reset()
        countdownTicker.cancel()
        orderState.orderNumber = null
        orderState.orderExpiresAt = null
        orderState.qrString = null
        orderState.orderAmount = null
        orderState.orderDiscount = null
        orderState.successExpiresAt = expiresAt

        val device = LicenseManager.getDeviceId(this)
        // The license is applied with a freshly read device ID, the same one shown on the success
        // screen.
        ActivationLicenseSync.applyVipLicense(this, device, expiresAt, repoUrl)
        binder.showPaymentSuccess(device, expiresAt, orderState.selectedPlan)
        showToast(R.string.license_active_toast, Toast.LENGTH_SHORT)
    }

    override fun onStart() {
        super.onStart()
        val orderNumber = orderState.orderNumber
        // Resumes only for an unpaid order with a number. An order already past expiry just hides
        // its QR, with no ticker and no polling.
        if (!orderState.isPaid && !orderNumber.isNullOrBlank()) {
            if (ActivationFormat.isPastExpiry(orderState.orderExpiresAt)) {
                binder.hideExpiredQr()
                return
            }
            val deviceId = LicenseManager.getDeviceId(this)
            countdownTicker.start()
            poller.start(
                orderNumber,
                deviceId,
                orderState.orderExpiresAt,
                { s ->
                    if (!s.repoUrl.isNullOrBlank()) {
                        LicenseManager.cachedLicense?.let {
                            LicenseManager.updateLicenseState(it.copy(repoUrl = s.repoUrl))
                        }
                    }
                    onPaymentSuccess(s.expiresAt, s.repoUrl)
                },
                {
                    // Guarded, so an expiry report arriving after the activity ends or after
                    // payment changes nothing.
                    if (!isFinishing && !isDestroyed && !orderState.isPaid) {
                        countdownTicker.cancel()
                        binder.hideExpiredQr()
                    }
                }
            )
        }
    }

    override fun onStop() {
        // Polling and countdown stop whenever the screen is not started; onStart starts them again
        // for a pending order.
        poller.cancel()
        countdownTicker.cancel()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Order state is written before super, so the bundle holds it for restoreFrom in onCreate.
        orderState.saveTo(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        val ref = instanceRef?.get()
        // Cleared only if the reference still points at this instance, since a newer instance may
        // already have replaced it.
        if (ref === this) instanceRef = null
        poller.cancel()
        countdownTicker.cancel()
        super.onDestroy()
    }
}
