/*
 * Drives the activation screen's views: it binds them from the activity's layout, renders license
 * status, plan cards, a QR image, a payment countdown and a success panel, and switches visibility
 * across a two-step wizard. bindViews must run before any other method, because it is the only
 * place the lateinit fields are assigned. The nullable fields stay null when the layout has no
 * view with that id, and every use of them goes through a safe call. renderPlanCards passes cards
 * to the caller's onPlanSelected callback. highlightSelectedPlan sets isSelected on one card, and
 * requestStepFocus later reads that flag to decide which view gets focus.
 */
package com.elvarex.cloudstream3.ui.activation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.GuestPlanOption
import qrcode.QRCode

/**
 * Binds and manages all view interactions, visual styles, QR creation, and TV focus states
 * of the activation screen.
 */
class ActivationViewBinder(
    private val activity: Activity,
    private val isTv: Boolean
) {
    // Views exposed for interaction
    lateinit var mainScrollView: View
        /**
         * Each lateinit field can be read from outside but is set only in bindViews, so reading
         * one before bindViews has run throws UninitializedPropertyAccessException.
         */
        private set
    lateinit var statusBadge: TextView
        private set
    lateinit var activationSubtitleText: TextView
        private set
    lateinit var deviceIdText: TextView
        private set
    lateinit var copyDeviceIdBtn: View
        private set
    lateinit var deviceIdContainer: View
        private set
    lateinit var plansLoadingBar: ProgressBar
        private set
    lateinit var plansErrorText: TextView
        private set
    lateinit var plansContainer: LinearLayout
        private set
    lateinit var voucherInput: EditText
        private set
    lateinit var referralInput: EditText
        private set
    lateinit var selectedPlanSummaryText: TextView
        private set
    lateinit var confirmOrderBtn: MaterialButton
        private set
    lateinit var paymentContentContainer: View
        private set
    lateinit var qrCardBox: View
        private set
    lateinit var qrImageView: ImageView
        private set
    lateinit var qrLoadingBar: ProgressBar
        private set
    lateinit var orderInfoText: TextView
        private set
    lateinit var orderCountdownText: TextView
        private set
    lateinit var paymentStatusPollText: TextView
        private set
    lateinit var checkPaymentBtn: MaterialButton
        private set
    lateinit var backTrialBtn: MaterialButton
        private set
    lateinit var successContainer: View
        private set
    lateinit var successDetailsText: TextView
        private set
    lateinit var startWatchingBtn: MaterialButton
        private set
    lateinit var telegramStepContainer: LinearLayout
        private set
    lateinit var telegramUsernameInput: EditText
        private set
    lateinit var telegramNextBtn: MaterialButton
        private set
    lateinit var freeTrialBtn: MaterialButton
        private set
    lateinit var wizardBackBtn: MaterialButton
        private set
    lateinit var wizardStepText: TextView
        private set
    /**
     * These optional views are typed nullable so the screen still works with layouts that lack
     * them; callers must use safe calls on them too.
     */
    var plansErrorLayout: View? = null
        private set
    var plansRetryBtn: MaterialButton? = null
        private set
    var trialCardContainer: View? = null
        private set
    var trialTitleText: TextView? = null
        private set
    var trialSubtitleText: TextView? = null
        private set
    var toggleOptionalSectionBtn: View? = null
        private set
    var optionalInputsContainer: View? = null
        private set

    /**
     * Picks the card layout for every plan card that renderPlanCards inflates; the TV and non-TV
     * layouts must both contain planTitleText and planPriceText, while planBadgeText may be
     * missing.
     */
    fun getPlanItemLayout(): Int {
        return if (isTv) R.layout.item_payment_plan_tv else R.layout.item_payment_plan
    }

    /**
     * Looks up every view by id from the activity, so the content view must already be set, then
     * attaches the focus effect to the interactive views.
     */
    fun bindViews() {
        mainScrollView = activity.findViewById(R.id.mainScrollView)
        statusBadge = activity.findViewById(R.id.statusBadge)
        activationSubtitleText = activity.findViewById(R.id.activationSubtitleText)
        deviceIdText = activity.findViewById(R.id.deviceIdText)
        copyDeviceIdBtn = activity.findViewById(R.id.copyDeviceIdBtn)
        deviceIdContainer = activity.findViewById(R.id.deviceIdContainer)
        plansLoadingBar = activity.findViewById(R.id.plansLoadingBar)
        plansErrorText = activity.findViewById(R.id.plansErrorText)
        plansContainer = activity.findViewById(R.id.plansContainer)
        voucherInput = activity.findViewById(R.id.voucherInput)
        referralInput = activity.findViewById(R.id.referralInput)
        selectedPlanSummaryText = activity.findViewById(R.id.selectedPlanSummaryText)
        confirmOrderBtn = activity.findViewById(R.id.confirmOrderBtn)
        paymentContentContainer = activity.findViewById(R.id.paymentContentContainer)
        qrCardBox = activity.findViewById(R.id.qrCardBox)
        qrImageView = activity.findViewById(R.id.qrImageView)
        qrLoadingBar = activity.findViewById(R.id.qrLoadingBar)
        orderInfoText = activity.findViewById(R.id.orderInfoText)
        orderCountdownText = activity.findViewById(R.id.orderCountdownText)
        paymentStatusPollText = activity.findViewById(R.id.paymentStatusPollText)
        checkPaymentBtn = activity.findViewById(R.id.checkPaymentBtn)
        backTrialBtn = activity.findViewById(R.id.backTrialBtn)
        successContainer = activity.findViewById(R.id.successContainer)
        successDetailsText = activity.findViewById(R.id.successDetailsText)
        startWatchingBtn = activity.findViewById(R.id.startWatchingBtn)
        telegramStepContainer = activity.findViewById(R.id.telegramStepContainer)
        telegramUsernameInput = activity.findViewById(R.id.telegramUsernameInput)
        telegramNextBtn = activity.findViewById(R.id.telegramNextBtn)
        freeTrialBtn = activity.findViewById(R.id.freeTrialBtn)
        wizardBackBtn = activity.findViewById(R.id.wizardBackBtn)
        wizardStepText = activity.findViewById(R.id.wizardStepText)
        plansErrorLayout = activity.findViewById(R.id.plansErrorLayout)
        plansRetryBtn = activity.findViewById(R.id.plansRetryBtn)
        trialCardContainer = activity.findViewById(R.id.trialCardContainer)
        trialTitleText = activity.findViewById(R.id.trialTitleText)
        trialSubtitleText = activity.findViewById(R.id.trialSubtitleText)
        toggleOptionalSectionBtn = activity.findViewById(R.id.toggleOptionalSectionBtn)
        optionalInputsContainer = activity.findViewById(R.id.optionalInputsContainer)

        // The effect is attached whether or not isTv is true; it only runs when one of these views
        // gains or loses focus.
        applyTvFocusEffect(confirmOrderBtn)
        applyTvFocusEffect(checkPaymentBtn)
        applyTvFocusEffect(backTrialBtn)
        applyTvFocusEffect(startWatchingBtn)
        applyTvFocusEffect(voucherInput)
        applyTvFocusEffect(referralInput)
        applyTvFocusEffect(copyDeviceIdBtn)
        applyTvFocusEffect(deviceIdContainer)

        applyTvFocusEffect(telegramNextBtn)
        applyTvFocusEffect(freeTrialBtn)
        applyTvFocusEffect(wizardBackBtn)
        applyTvFocusEffect(telegramUsernameInput)
        // Optional views get the effect only when the layout actually contained them.
        plansRetryBtn?.let { applyTvFocusEffect(it) }
        toggleOptionalSectionBtn?.let { applyTvFocusEffect(it) }
    }

    /**
     * Public entry to the same focus effect, used for plan cards, which are inflated after
     * bindViews has run.
     */
    fun applyTvFocusEffectTo(v: View) {
        applyTvFocusEffect(v)
    }

    private fun applyTvFocusEffect(v: View) {
        // Replaces any existing focus listener on the view. On focus the view scales to 1.03 over
        // 120 ms and is raised to elevation 6; on blur it scales back to 1.0 and elevation 0.
        // Elevation changes at once and is not animated.
        v.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate()
                    .scaleX(1.03f)
                    .scaleY(1.03f)
                    .setDuration(120)
                    .start()
                view.elevation = 6f
            } else {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(120)
                    .start()
                view.elevation = 0f
            }
        }
    }

    /**
     * Each branch sets the visibility of trialCardContainer, freeTrialBtn and backTrialBtn, so a
     * previous state never leaves them showing. Only TRIAL and UNREGISTERED set freeTrialBtn text.
     */
    fun renderLicenseState(state: ActivationLicenseState) {
        when (state.kind) {
            ActivationLicenseState.Kind.VIP -> {
                // isLifetime only changes the wording; badge background and colour are the same
                // for both VIP variants.
                statusBadge.text = if (state.isLifetime) "VIP LIFETIME" else "VIP AKTIF"
                statusBadge.setBackgroundResource(R.drawable.bg_status_badge_active)
                statusBadge.setTextColor(Color.parseColor("#00E676"))
                activationSubtitleText.text = if (state.isLifetime) {
                    "Lisensi VIP selamanya aktif. Akses penuh ke 32+ sumber streaming."
                } else {
                    "Lisensi VIP aktif. Akses penuh ke 32+ sumber streaming."
                }
                trialCardContainer?.visibility = View.GONE
                freeTrialBtn.visibility = View.GONE
                backTrialBtn.visibility = View.GONE
            }
            ActivationLicenseState.Kind.TRIAL -> {
                statusBadge.text = "TRIAL 3 HARI"
                statusBadge.setBackgroundResource(R.drawable.bg_status_badge_trial)
                statusBadge.setTextColor(Color.parseColor("#00E5FF"))
                // formatTrialRemaining may return null, and then both the subtitle and the trial
                // card subtitle fall back to fixed texts.
                val trialRemaining = ActivationFormat.formatTrialRemaining(state.expiresAt)
                activationSubtitleText.text = trialRemaining?.let {
                    "$it. Buka akses penuh tanpa batas dengan berlangganan VIP."
                } ?: "Masa uji coba 3 hari aktif. Buka akses penuh ke 32+ sumber streaming."

                trialCardContainer?.visibility = View.VISIBLE
                trialTitleText?.text = "Trial 3 Hari Sedang Aktif"
                // The same remaining-time string is reused here, so the subtitle and the trial
                // card show the same value.
                trialSubtitleText?.text = trialRemaining ?: "Nikmati akses streaming gratis selama masa uji coba."

                freeTrialBtn.visibility = View.VISIBLE
                freeTrialBtn.text = "Lanjut Nonton (Trial Aktif)"
                backTrialBtn.visibility = View.VISIBLE
                backTrialBtn.text = "Kembali ke Beranda"
            }
            ActivationLicenseState.Kind.FREE -> {
                // wasTrial picks the badge wording. The subtitle below combines wasTrial with
                // whether formatExpiryDate produced a date, which gives four possible messages.
                statusBadge.text = if (state.wasTrial) "TRIAL BERAKHIR" else "LANGGANAN BERAKHIR"
                statusBadge.setBackgroundResource(R.drawable.bg_status_badge_pending)
                statusBadge.setTextColor(Color.parseColor("#FF9800"))
                val expiryDateText = ActivationFormat.formatExpiryDate(state.expiresAt)

                activationSubtitleText.text = if (state.wasTrial && expiryDateText != null) {
                    "Masa uji coba 3 hari berakhir pada $expiryDateText. Silakan pilih paket langganan untuk melanjutkan."
                } else if (state.wasTrial) {
                    "Masa uji coba 3 hari telah berakhir. Silakan pilih paket langganan untuk melanjutkan menonton 32+ sumber."
                } else if (expiryDateText != null) {
                    "Masa aktif langganan berakhir pada $expiryDateText. Perpanjang untuk membuka 32+ sumber streaming."
                } else {
                    "Masa aktif langganan telah berakhir. Perpanjang untuk membuka 32+ sumber streaming."
                }

                trialCardContainer?.visibility = View.GONE
                freeTrialBtn.visibility = View.GONE
                backTrialBtn.visibility = View.GONE
            }
            ActivationLicenseState.Kind.UNREGISTERED -> {
                statusBadge.text = "BELUM AKTIF"
                // UNREGISTERED shares the trial badge background and cyan text colour.
                statusBadge.setBackgroundResource(R.drawable.bg_status_badge_trial)
                statusBadge.setTextColor(Color.parseColor("#00E5FF"))
                activationSubtitleText.text = "Aktifkan lisensi untuk membuka 32+ sumber streaming film & series."

                trialCardContainer?.visibility = View.VISIBLE
                trialTitleText?.text = "Coba Gratis 3 Hari Sekarang"
                trialSubtitleText?.text = "Akses penuh ke seluruh 32+ penyedia streaming tanpa komitmen."

                freeTrialBtn.visibility = View.VISIBLE
                freeTrialBtn.text = "Mulai Uji Coba Gratis 3 Hari"
                // There is no active license to go back to, so only the start-trial button is
                // shown.
                backTrialBtn.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a black-on-white rounded-square QR for the content and shows it. Any Throwable,
     * including a failed cast below, is only logged, and the image view is left as it was.
     */
    fun renderQr(content: String) {
        try {
            val qr = QRCode.ofRoundedSquares()
                .withColor(Color.BLACK)
                .withBackgroundColor(Color.WHITE)
                .build(content)
            // The Bitmap cast throws if the rendered native image is of another type; the catch
            // below handles that case.
            val bitmap = qr.render().nativeImage() as Bitmap
            qrImageView.setImageBitmap(bitmap)
            qrImageView.visibility = View.VISIBLE
        } catch (e: Throwable) {
            logError(e)
        }
    }

    /**
     * Returns true when a countdown is shown and false when formatCountdown gives null, in which
     * case the text is hidden. A countdown c with exact time t shows as "c · t", and a null or
     * blank t shows c alone.
     */
    fun renderCountdown(expiresAt: String?): Boolean {
        val countdown = ActivationFormat.formatCountdown(expiresAt)
        // The exact time is computed even when the countdown is null, but in that case it is not
        // used.
        val exact = ActivationFormat.formatExpiryTime(expiresAt)
        if (countdown == null) {
            orderCountdownText.visibility = View.GONE
            return false
        }

        orderCountdownText.visibility = View.VISIBLE
        orderCountdownText.text = if (!exact.isNullOrBlank()) {
            "$countdown · $exact"
        } else {
            countdown
        }
        return true
    }

    /**
     * Removes the QR bitmap and disables the check button so an expired code can no longer be
     * scanned or checked. qrCardBox keeps its current visibility.
     */
    fun hideExpiredQr() {
        qrImageView.setImageDrawable(null)
        qrImageView.visibility = View.GONE
        qrLoadingBar.visibility = View.GONE
        orderCountdownText.visibility = View.GONE
        checkPaymentBtn.isEnabled = false
        checkPaymentBtn.text = "QRIS Kedaluwarsa"
        paymentStatusPollText.visibility = View.VISIBLE
        paymentStatusPollText.text = "QRIS kadaluarsa. Silakan buat pesanan baru."
    }

    /**
     * Locks the plan list by making every card non-clickable, non-focusable and half transparent,
     * disables voucher and referral input, hides the payment area and shows the success panel with
     * an active badge.
     */
    fun showPaymentSuccess(deviceId: String, expiresAt: String?, selectedPlan: GuestPlanOption?) {
        for (i in 0 until plansContainer.childCount) {
            val card = plansContainer.getChildAt(i)
            card.isClickable = false
            card.isFocusable = false
            card.alpha = 0.5f
        }

        voucherInput.isEnabled = false
        referralInput.isEnabled = false
        paymentContentContainer.visibility = View.GONE
        qrImageView.setImageDrawable(null)

        successContainer.visibility = View.VISIBLE
        statusBadge.text = "AKTIF"
        statusBadge.setBackgroundResource(R.drawable.bg_status_badge_active)
        statusBadge.setTextColor(Color.parseColor("#00E676"))

        // The plan is treated as lifetime when its label is a lifetime label or when expiresAt is
        // null or blank. So a null expiresAt always shows "Selamanya", whatever plan was selected.
        val isLifetime = ActivationFormat.isLifetimeLabel(selectedPlan?.label) || expiresAt.isNullOrBlank()
        val expiryDateText = ActivationFormat.formatExpiryDate(expiresAt)
        val activeText = buildString {
            append("Device ID: $deviceId\n")
            if (isLifetime) {
                append("Masa Aktif: Selamanya (LIFETIME)\n")
            } else {
                if (!expiryDateText.isNullOrBlank()) {
                    append("Masa Aktif: $expiryDateText\n")
                } else {
                    // When formatExpiryDate returns null or blank, the raw expiresAt string is
                    // shown as it is.
                    append("Masa Aktif: $expiresAt\n")
                }
            }
            append("Status: AKTIF (Full Access 32+ Sumber)")
        }
        successDetailsText.text = activeText
        // Focus moves here because the plan cards were just made unfocusable.
        startWatchingBtn.requestFocus()
    }

    /**
     * Only step 1 counts as the plan step; any other value shows the step 2 label. Plans, summary
     * and confirm button appear only on step 1 without a load failure. The loading bar appears on
     * step 1 until plans load, and the error views appear on step 1 after a failure. On step 1
     * with plans not loaded and not failed, both the loading bar and the empty container are
     * visible.
     */
    fun updateStepViews(step: Int, plansLoaded: Boolean, plansLoadFailed: Boolean, isTrialActive: Boolean) {
        val isStep1 = step == 1
        wizardStepText.text = if (step == 1) {
            "Langkah 1 dari 2 · Pilih Paket"
        } else {
            "Langkah 2 dari 2 · Bayar QRIS"
        }
        wizardBackBtn.visibility = if (step == 1) View.GONE else View.VISIBLE
        wizardBackBtn.text = "← Kembali ke Pilihan Paket"

        telegramStepContainer.visibility = if (isStep1) View.VISIBLE else View.GONE

        val showPlans = isStep1 && !plansLoadFailed
        plansContainer.visibility = if (showPlans) View.VISIBLE else View.GONE

        val showLoading = isStep1 && !plansLoaded
        plansLoadingBar.visibility = if (showLoading) View.VISIBLE else View.GONE

        plansErrorLayout?.visibility = if (isStep1 && plansLoadFailed) View.VISIBLE else View.GONE
        plansErrorText.visibility = if (isStep1 && plansLoadFailed) View.VISIBLE else View.GONE

        val showSummary = isStep1 && !plansLoadFailed
        selectedPlanSummaryText.visibility = if (showSummary) View.VISIBLE else View.GONE

        confirmOrderBtn.visibility = if (showSummary) View.VISIBLE else View.GONE

        // Outside step 1 the trial card and trial button are hidden, and the back-to-trial button
        // stays only for an active trial. On step 1 these keep whatever renderLicenseState set.
        if (step != 1) {
            trialCardContainer?.visibility = View.GONE
            freeTrialBtn.visibility = View.GONE
            backTrialBtn.visibility = if (isTrialActive) View.VISIBLE else View.GONE
        }

        // The voucher field is hidden on every step.
        voucherInput.visibility = View.GONE
        // Off step 2 the QR card and check button are hidden. This method never makes them visible
        // on step 2.
        if (step != 2) {
            qrCardBox.visibility = View.GONE
            checkPaymentBtn.visibility = View.GONE
        }
    }

    /**
     * Step 1 focuses the card marked selected, else the first card, but only if that card is
     * shown; otherwise the confirm button gets focus. Step 2 focuses the check button when
     * visible, else the back button. Any other step value moves no focus.
     */
    fun requestStepFocus(step: Int) {
        when (step) {
            1 -> {
                val views = (0 until plansContainer.childCount).map { plansContainer.getChildAt(it) }
                val selected = views.find { it.isSelected } 
                    ?: if (plansContainer.childCount > 0) plansContainer.getChildAt(0) else null

                if (selected != null && selected.isShown) {
                    selected.requestFocus()
                } else {
                    confirmOrderBtn.requestFocus()
                }
            }
            2 -> {
                if (checkPaymentBtn.visibility == View.VISIBLE) {
                    checkPaymentBtn.requestFocus()
                } else {
                    wizardBackBtn.requestFocus()
                }
            }
        }
    }

    /**
     * Clears and rebuilds all cards. With an empty list the container is left empty and
     * onPlanSelected is never called.
     */
    fun renderPlanCards(
        plans: List<GuestPlanOption>,
        selectedPlan: GuestPlanOption?,
        onPlanSelected: (GuestPlanOption, View) -> Unit
    ) {
        plansErrorLayout?.visibility = View.GONE
        plansContainer.visibility = View.VISIBLE
        plansContainer.removeAllViews()
        val inflater = activity.layoutInflater
        plans.forEachIndexed { index, plan ->
            val itemView = inflater.inflate(getPlanItemLayout(), plansContainer, false)

            val titleText = itemView.findViewById<TextView>(R.id.planTitleText)
            titleText.text = plan.label

            val priceText = itemView.findViewById<TextView>(R.id.planPriceText)
            priceText.text = plan.price

            val badgeText = itemView.findViewById<TextView?>(R.id.planBadgeText)
            // The badge is chosen by label text: "Lifetime" takes precedence over "12 Bulan", and
            // any other label hides the badge. The safe calls allow item layouts without a badge
            // view.
            if (plan.label.contains("Lifetime", ignoreCase = true)) {
                badgeText?.visibility = View.VISIBLE
                badgeText?.text = "TERPOPULER"
            } else if (plan.label.contains("12 Bulan", ignoreCase = true)) {
                badgeText?.visibility = View.VISIBLE
                badgeText?.text = "HEMAT 50%"
            } else {
                badgeText?.visibility = View.GONE
            }

            itemView.isClickable = true
            itemView.isFocusable = true
            applyTvFocusEffectTo(itemView)

            itemView.setOnClickListener {
                onPlanSelected(plan, itemView)
            }
            plansContainer.addView(itemView)

            // A card matches the prior selection by equal non-null productId, else equal non-null
            // variantId, else equal label and price. With no prior selection, only index 0
            // matches. The callback runs for every matching card, in list order.
            val isSelected = if (selectedPlan != null) {
                (selectedPlan.productId != null && selectedPlan.productId == plan.productId) ||
                (selectedPlan.variantId != null && selectedPlan.variantId == plan.variantId) ||
                (selectedPlan.label == plan.label && selectedPlan.price == plan.price)
            } else {
                index == 0
            }
            if (isSelected) {
                // This runs right after addView, so at that moment the container holds only this
                // card and the ones before it.
                onPlanSelected(plan, itemView)
            }
        }
    }

    /**
     * Marks only the given card as selected, compared by identity, and clears the flag on all
     * others. For example, label "12 Bulan" with price p shows "Lisensi dipilih: 12 Bulan (p)" and
     * a button reading "Lanjut Pembayaran (p)".
     */
    fun highlightSelectedPlan(selectedCard: View, plan: GuestPlanOption) {
        for (i in 0 until plansContainer.childCount) {
            val child = plansContainer.getChildAt(i)
            child.isSelected = (child == selectedCard)
        }

        selectedPlanSummaryText.text = "Lisensi dipilih: ${plan.label} (${plan.price})"
        confirmOrderBtn.visibility = View.VISIBLE
        confirmOrderBtn.text = "Lanjut Pembayaran (${plan.price})"
    }
}
