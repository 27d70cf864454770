/*
 * Holds the activation wizard's order data in mutable fields and copies it to and from an Android
 * Bundle, so a recreated screen can resume where it left off. saveTo writes the step, the paid
 * flag, each order string that is non-null and, if a plan is chosen, that plan's parts.
 * restoreFrom reads the same keys back through the shared companion constants. telegramUsername
 * and the plan-load flags are never written to the Bundle, and restoreFrom does not touch them.
 */
package com.elvarex.cloudstream3.ui.activation

import android.os.Bundle
import com.elvarex.cloudstream3.utils.GuestPlanOption

/**
 * Данные текущего заказа (шаг мастера, сумма, номер, QR, выбранный план).
 *
 * Сохраняем через [saveTo] и читаем через [restoreFrom], чтобы пережить
 * пересоздание экрана.
 */
class ActivationOrderState {
    /**
     * Starts at 1, and restoreFrom falls back to 1 when the Bundle has no step key.
     */
    var wizardStep: Int = 1
    var isPaid: Boolean = false

    /**
     * Null until a plan is chosen. saveTo does not store the object itself; it splits the plan
     * across four separate keys.
     */
    var selectedPlan: GuestPlanOption? = null

    var orderNumber: String? = null
    var orderExpiresAt: String? = null
    var qrString: String? = null
    var orderAmount: String? = null
    var orderDiscount: String? = null
    var successExpiresAt: String? = null

    var telegramUsername: String? = null

    /** Флаги загрузки планов; в [saveTo] не попадают. */
    var plansLoaded: Boolean = false
    var plansLoadFailed: Boolean = false

    /**
     * Null strings are skipped, not written, so they read back as null in restoreFrom. For
     * example, a plan with productId null, variantId "v1", label "Month" and price "100" stores
     * only the variant, label and price keys.
     */
    fun saveTo(outState: Bundle) {
        outState.putInt(KEY_WIZARD_STEP, wizardStep)
        outState.putBoolean(KEY_IS_PAID, isPaid)
        orderNumber?.let { outState.putString(KEY_ORDER_NUMBER, it) }
        orderExpiresAt?.let { outState.putString(KEY_ORDER_EXPIRES_AT, it) }
        qrString?.let { outState.putString(KEY_QR_STRING, it) }
        orderAmount?.let { outState.putString(KEY_ORDER_AMOUNT, it) }
        orderDiscount?.let { outState.putString(KEY_ORDER_DISCOUNT, it) }
        successExpiresAt?.let { outState.putString(KEY_SUCCESS_EXPIRES_AT, it) }
        selectedPlan?.let { plan ->
            plan.productId?.let { outState.putString(KEY_PLAN_PRODUCT_ID, it) }
            plan.variantId?.let { outState.putString(KEY_PLAN_VARIANT_ID, it) }
            outState.putString(KEY_PLAN_LABEL, plan.label)
            outState.putString(KEY_PLAN_PRICE, plan.price)
        }
    }

    /** Читает сохранённое состояние; если Bundle нет — ничего не делает. */
    fun restoreFrom(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return
        // Each order field below is overwritten, so a key missing from the Bundle resets that
        // field to its default or to null.
        wizardStep = savedInstanceState.getInt(KEY_WIZARD_STEP, 1)
        isPaid = savedInstanceState.getBoolean(KEY_IS_PAID, false)
        orderNumber = savedInstanceState.getString(KEY_ORDER_NUMBER)
        orderExpiresAt = savedInstanceState.getString(KEY_ORDER_EXPIRES_AT)
        qrString = savedInstanceState.getString(KEY_QR_STRING)
        orderAmount = savedInstanceState.getString(KEY_ORDER_AMOUNT)
        orderDiscount = savedInstanceState.getString(KEY_ORDER_DISCOUNT)
        successExpiresAt = savedInstanceState.getString(KEY_SUCCESS_EXPIRES_AT)

        val label = savedInstanceState.getString(KEY_PLAN_LABEL)
        val price = savedInstanceState.getString(KEY_PLAN_PRICE)
        // The plan is rebuilt only when both label and price were saved. Otherwise selectedPlan
        // keeps its current value instead of being cleared.
        if (label != null && price != null) {
            selectedPlan = GuestPlanOption(
                productId = savedInstanceState.getString(KEY_PLAN_PRODUCT_ID),
                variantId = savedInstanceState.getString(KEY_PLAN_VARIANT_ID),
                label = label,
                price = price
            )
        }
    }

    /**
     * saveTo and restoreFrom share these constants, so renaming one stops Bundles saved under the
     * old name from being restored.
     */
    companion object {
        private const val KEY_WIZARD_STEP = "saved_wizardStep"
        private const val KEY_IS_PAID = "saved_isPaid"
        private const val KEY_ORDER_NUMBER = "saved_currentOrderNumber"
        private const val KEY_ORDER_EXPIRES_AT = "saved_currentOrderExpiresAt"
        private const val KEY_QR_STRING = "saved_currentQrString"
        private const val KEY_ORDER_AMOUNT = "saved_currentOrderAmount"
        private const val KEY_ORDER_DISCOUNT = "saved_currentOrderDiscount"
        private const val KEY_SUCCESS_EXPIRES_AT = "saved_currentSuccessExpiresAt"

        private const val KEY_PLAN_PRODUCT_ID = "saved_selectedPlanProductId"
        private const val KEY_PLAN_VARIANT_ID = "saved_selectedPlanVariantId"
        private const val KEY_PLAN_LABEL = "saved_selectedPlanLabel"
        private const val KEY_PLAN_PRICE = "saved_selectedPlanPrice"
    }
}
