/*
 * Wraps the guest-purchase backend in a singleton whose suspend calls send requests through the
 * shared `app` client and turn the response text into plan lists, checkout results, order states,
 * booleans or a referral code. Each network call catches every Throwable, logs it and returns null
 * or false, so callers see failure only as an absent or negative result. Responses are read as
 * untyped JSON trees through small alias-aware helpers in which root keys win over a nested
 * `order` or `data` object. The only shared state is a volatile one-entry referral code cache that
 * `fetchMyReferralCode` fills and `clearReferralCodeCache` empties. `extractOrderNumber` recovers
 * an order number from a status URL path, and `fetchOrderStatus` takes an order number.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mvvm.logError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.Response

/**
 * Thin client for the guest-purchase backend: plans, checkout, order status,
 * Telegram linking and referral codes.
 *
 * Every field the backend may return is optional. Parsing prefers known keys
 * and falls back across reasonable aliases; network and parse failures are
 * logged instead of crashing the UI.
 */
object GuestPaymentApi {
    /**
     * These are getters, so each access reads the current value from JetstreamEndpoints rather
     * than a copy taken when the object is first initialised.
     */
    val PLANS_URL: String get() = JetstreamEndpoints.PAYMENT_PLANS

    fun orderStatusUrl(orderNumber: String, deviceId: String): String {
        return JetstreamEndpoints.paymentOrderStatus(orderNumber, deviceId)
    }

    val CHECKOUT_URL: String get() = JetstreamEndpoints.PAYMENT_CHECKOUT

    /** GET referral code for a device. Response may include field referral_code. */
    val MY_REFERRAL_CODE_URL: String get() = JetstreamEndpoints.REFERRAL_CODE

    /** POST claim of a friend's referral code. Body: {device_id, referral_code}. */
    val REFERRAL_CLAIM_URL: String get() = JetstreamEndpoints.REFERRAL_CLAIM

    // Last fetched referral code, keyed by the normalized device id.
    @Volatile
    private var referralCodeCache: Pair<String, String>? = null

    /**
     * Only `parseToJsonElement` is called on this parser, and the private helpers at the bottom of
     * the object then read the resulting trees.
     */
    private val jsonHelper = Json { ignoreUnknownKeys = true }

    /** Fetch available plans. Returns null on failure. */
    suspend fun fetchPlans(): List<GuestPlanOption>? {
        return try {
            val text = app.get(PLANS_URL, timeout = 15).text
            // `parsePlans` also returns null for a body with no usable entries, so an empty plan
            // list and a network failure look the same to the caller.
            parsePlans(text)
        } catch (e: Throwable) {
            logError(e)
            null
        }
    }

    suspend fun checkout(
        deviceId: String,
        option: GuestPlanOption,
        voucherCode: String?,
        referralCode: String?,
        telegramUsername: String? = null,
    ): GuestCheckoutResult? {
        return try {
            // `voucher`, `referrer` and `telegram_username` are always put into the map, holding
            // null when the input is null or blank. `plan` and the alias keys are added only when
            // they have a value.
            val body = buildMap<String, String?> {
                put("device_id", deviceId)
                // Prefer the variant id as the plan key, falling back to the product id.
                val variantId = option.variantId ?: option.productId
                // For example, variantId "v1" with productId "p1" sends plan "v1". A null
                // variantId sends "p1", and when both are null no `plan` key is sent.
                variantId?.let { put("plan", it) }
                put("voucher", voucherCode?.trim()?.takeIf { it.isNotBlank() })
                put("referrer", referralCode?.trim()?.takeIf { it.isNotBlank() })
                put("telegram_username", telegramUsername?.trim()?.takeIf { it.isNotBlank() })
                // Alias keys for the same values.
                option.productId?.let { put("product_id", it) }
                option.variantId?.let { put("variant_id", it) }
                // Holds the same trimmed value as `voucher`, but it is added only when that value
                // is non-blank.
                if (!voucherCode.isNullOrBlank()) put("voucher_code", voucherCode.trim())
                if (!referralCode.isNullOrBlank()) put("referral_code", referralCode.trim())
            }
            val response = app.post(
                CHECKOUT_URL,
                headers = mapOf("Content-Type" to "application/json"),
                json = body,
                timeout = 15,
            )
            // If the body is not a JSON object, `parseCheckout` returns null and so does this
            // call; the failure result below is built only on the exception path.
            parseCheckout(response.text)
        } catch (e: Throwable) {
            logError(e)
            // Still try to extract the server message from an HTTP error body
            // so the dialog can show it.
            val errorText = try {
                // The exception may expose the HTTP response via getResponse();
                // fall back to the message if anything misbehaves.
                val method = e.javaClass.methods.firstOrNull { it.name == "getResponse" }
                // Reflection looks for a public `getResponse` method on the thrown exception. It
                // uses the result only if that is an OkHttp Response, and reading the body
                // consumes it.
                val resp = method?.invoke(e) as? Response
                resp?.body?.string()
            } catch (_: Throwable) {
                null
            } ?: e.message
            // An error body that is a JSON object goes through the normal parser, so it can even
            // come back as a success if it holds a nested order. Any other text becomes a failed
            // result carrying the raw text as its error.
            parseCheckout(errorText) ?: GuestCheckoutResult(
                success = false,
                orderNumber = null,
                amount = null,
                discount = null,
                qrString = null,
                expiresAt = null,
                statusUrl = null,
                free = false,
                error = errorText,
            )
        }
    }

    /**
     * Link a Telegram username to the device. Returns true when the backend
     * answers with ok = true.
     */
    suspend fun linkTelegram(deviceId: String, username: String): Boolean {
        return try {
            val response = app.post(
                JetstreamEndpoints.TELEGRAM_LINK,
                headers = mapOf("Content-Type" to "application/json"),
                json = mapOf("device_id" to deviceId, "telegram_username" to username),
                timeout = 10,
            )
            // `booleanOrNull` reads the primitive's content, so both true and the string "true"
            // count. A missing, null or other value yields false.
            parseJsonObject(response.text)?.bool("ok") == true
        } catch (e: Throwable) {
            logError(e)
            false
        }
    }

    suspend fun fetchOrderStatus(orderNumber: String, deviceId: String): GuestOrderStatus? {
        return try {
            val response = app.get(orderStatusUrl(orderNumber, deviceId), timeout = 10)
            parseOrderStatus(response.text)
        } catch (e: Throwable) {
            logError(e)
            null
        }
    }

    /**
     * Submit a referral code from another user for this device. Returns true
     * when the backend reports success.
     */
    suspend fun submitFriendCode(deviceId: String, friendCode: String, deviceModel: String? = null): Boolean {
        return try {
            val body = buildMap<String, String> {
                put("device_id", deviceId)
                // The code is normalised before sending, so " ab12 " is sent as "AB12".
                put("referral_code", friendCode.trim().uppercase())
                if (!deviceModel.isNullOrBlank()) put("device_model", deviceModel.trim())
            }
            val response = app.post(
                REFERRAL_CLAIM_URL,
                headers = mapOf("Content-Type" to "application/json"),
                json = body,
                timeout = 15,
            )
            // When the `success` key is absent or not a boolean, the result is false.
            parseJsonObject(response.text)?.bool("success") ?: false
        } catch (e: Throwable) {
            logError(e)
            false
        }
    }

    /** Fetch our own referral code from the backend (cached per device). */
    suspend fun fetchMyReferralCode(deviceId: String): String? {
        // The id is trimmed and uppercased both for the cache key and for the query parameter, so
        // " abc " and "ABC" share one entry.
        val key = deviceId.trim().uppercase()
        // Only one device is cached at a time, and a request for a different id replaces the entry
        // once its code arrives.
        referralCodeCache?.let { (cachedId, code) -> if (cachedId == key) return code }
        return try {
            val response = app.get("$MY_REFERRAL_CODE_URL?device_id=$key", timeout = 15)
            val root = parseJsonObject(response.text)
            val code = root?.str("referral_code")?.trim()
            // Blank or absent codes are not cached, so the next call asks the backend again.
            if (!code.isNullOrBlank()) {
                referralCodeCache = key to code
            }
            code
        } catch (e: Throwable) {
            logError(e)
            null
        }
    }

    fun clearReferralCodeCache() {
        // After this, the next `fetchMyReferralCode` call always goes to the network.
        referralCodeCache = null
    }

    // ---------------------------------------------------------------------
    // Parsing (defensive, alias-based)
    // ---------------------------------------------------------------------

    internal fun parsePlans(text: String?): List<GuestPlanOption>? {
        if (text.isNullOrBlank()) return null
        val root = parseJsonObject(text)
        // An explicit root `success: false` rejects the whole response, while a missing flag is
        // accepted.
        if (root?.bool("success") == false) return null

        // Either an object holding a list under the first of these keys that is an array, or a
        // bare top-level array, is accepted. With a bare array, root is null.
        val list = root?.array("plans", "variants", "products", "data") ?: parseJsonArray(text) ?: return null

        // List-level product id, used when an entry carries none.
        val listProductId = root?.str("product_id", "productId", "id")

        val options = list.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects or that lack a label or a price are dropped.
            val label = o.str("label", "name", "title") ?: return@mapNotNull null
            val price = o.str("price", "price_formatted", "amount") ?: return@mapNotNull null
            // Entry product id, else the list-level one, else the entry's own id.
            val productId = o.str("product_id", "productId") ?: listProductId ?: o.str("id", "plan_id", "plan")
            val variantId = o.str("variant_id", "variantId", "id") ?: o.str("plan_id", "plan")
            GuestPlanOption(
                productId = productId,
                variantId = variantId,
                label = label,
                price = formatPrice(price),
            )
        }
        // If every entry was dropped, the result is null rather than an empty list.
        return options.takeIf { it.isNotEmpty() }
    }

    private fun formatPrice(raw: String): String {
        val t = raw.trim()
        if (t.startsWith("Rp", ignoreCase = true)) return t
        // Text that already starts with "Rp", or that is not a whole number (such as "15000.50"),
        // is returned trimmed and unchanged.
        val digits = t.toLongOrNull() ?: return t
        // Digits are grouped in threes from the right by reversing the text. "15000" reverses to
        // "00051", chunks to "000","51", joins as "000.51" and reverses back to "15.000", giving
        // "Rp 15.000".
        return "Rp " + digits.toString().reversed().chunked(3).joinToString(".").reversed()
    }

    internal fun parseCheckout(text: String?): GuestCheckoutResult? {
        val root = parseJsonObject(text) ?: return null
        // This picks the first of `order` or `data` that holds an object. A non-object value under
        // `order` is skipped in favour of `data`.
        val nested = root.obj("order", "data")
        fun JsonObject.g(vararg keys: String) = str(*keys)

        // In every lookup below, a root value takes precedence over the same key in the nested
        // object.
        val free = root.bool("free") ?: nested?.bool("free") ?: false
        // A plain `message` also counts as a server error, which affects the success fallback
        // below.
        val serverError = root.g("error", "message") ?: nested?.g("error", "message")
        /**
         * The order number may sit at the root or inside the nested order
         * object; accept the full alias chain for both.
         */
        val orderNumber = root.g(
            "order_number", "orderNumber", "order_id", "orderId"
        ) ?: nested?.g(
            "order_number", "orderNumber", "order_id", "orderId"
        )
        val amount = root.g("amount", "total") ?: nested?.g("amount", "total")
        // JSON numbers work too, because `str` returns their text, so 25000 becomes "Rp 25.000".
        val amountFormatted = amount?.let { formatPrice(it) }
        val discount = root.g("discount") ?: nested?.g("discount")
        val discountFormatted = discount?.let { formatPrice(it) }

        val qris = root.g(
            "qris_payload", "qr_payload", "qris_string", "qr_string", "qrString", "qris", "qr_code", "qrCode"
        ) ?: nested?.g(
            "qris_payload", "qr_payload", "qris_string", "qr_string", "qrString", "qris", "qr_code", "qrCode"
        )
        val expiresAt = root.g("expires_at", "expiresAt") ?: nested?.g("expires_at", "expiresAt")
        val expiresIn = (root.num("expires_in_seconds", "expiresInSeconds")
            ?: nested?.num("expires_in_seconds", "expiresInSeconds"))?.toLong()
        val reused = root.bool("reused") ?: nested?.bool("reused") ?: false

        /**
         * status_url / checkout_url — whichever the backend gave us.
         */
        val statusUrl = root.g("status_url", "statusUrl", "checkout_url", "checkoutUrl")
            ?: nested?.g("status_url", "statusUrl", "checkout_url", "checkoutUrl")

        // Without an explicit success flag, a nested order, a QRIS payload, or
        // an order number without a server error counts as success.
        val success = (root.bool("success") ?: nested?.bool("success"))
            ?: (nested != null || qris != null || (orderNumber != null && serverError == null))

        return GuestCheckoutResult(
            success = success,
            orderNumber = orderNumber,
            amount = amountFormatted,
            discount = discountFormatted,
            qrString = qris,
            expiresAt = expiresAt,
            statusUrl = statusUrl,
            free = free,
            error = serverError,
            expiresInSeconds = expiresIn,
            reused = reused,
        )
    }

    internal fun parseOrderStatus(text: String?): GuestOrderStatus? {
        val root = parseJsonObject(text) ?: return null
        val nested = root.obj("order", "data")
        fun JsonObject.g(vararg keys: String): String? {
            for (k in keys) {
                val v = str(k)
                if (v != null) return v
            }
            return null
        }

        val status = root.g("status") ?: nested?.g("status")
        // An explicit flag wins. Otherwise a status of COMPLETED, PAID or ACTIVE in any case
        // counts as active, and a null status gives false.
        val active = root.bool("active", "is_active", "activated")
            ?: nested?.bool("active", "is_active", "activated")
            ?: (status?.equals("COMPLETED", ignoreCase = true) == true ||
                status?.equals("PAID", ignoreCase = true) == true ||
                status?.equals("ACTIVE", ignoreCase = true) == true)
        val expiresAt = root.g("expires_at", "expiresAt") ?: nested?.g("expires_at", "expiresAt")
        /** Seconds until expiry; the camelCase alias is accepted too. */
        val expiresIn = (root.num("expires_in_seconds", "expiresInSeconds")
            ?: nested?.num("expires_in_seconds", "expiresInSeconds"))?.toLong()
        val reusable = root.bool("reusable") ?: nested?.bool("reusable") ?: false
        val token = root.g("token") ?: nested?.g("token")
        val repoUrl = root.g("repo_url", "repoUrl") ?: nested?.g("repo_url", "repoUrl")
        // Arguments are passed by position, so their order must match the GuestOrderStatus
        // constructor.
        return GuestOrderStatus(status, active, expiresAt, expiresIn, reusable, token, repoUrl)
    }

    internal fun extractOrderNumber(statusUrl: String?): String? {
        if (statusUrl.isNullOrBlank()) return null
        // Only the first match is used, so "/api/orders/AB12?x=1" yields "AB12". A URL without an
        // orders segment yields null.
        val match = Regex("/orders/([^/?]+)").find(statusUrl)
        return match?.groupValues?.get(1)
    }

    // ---------------------------------------------------------------------
    // Small JSON helpers (kotlinx serialization).
    // ---------------------------------------------------------------------

    private fun parseJsonObject(text: String?): JsonObject? {
        if (text.isNullOrBlank()) return null
        return try {
            // Valid JSON that is not an object, such as an array or a number, also yields null, as
            // does malformed text.
            jsonHelper.parseToJsonElement(text) as? JsonObject
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseJsonArray(text: String?): JsonArray? {
        if (text.isNullOrBlank()) return null
        return try {
            jsonHelper.parseToJsonElement(text) as? JsonArray
        } catch (_: Throwable) {
            null
        }
    }

    private fun JsonObject.str(vararg keys: String): String? {
        for (k in keys) {
            val el = this[k] ?: continue
            // Missing keys and JSON null move on to the next alias, as do objects and arrays,
            // which fail the primitive check.
            if (el is JsonNull) continue
            if (el is JsonPrimitive) {
                val content = el.content
                // Numbers and booleans are returned as their text. A quoted "null" string is kept
                // because `isString` is true.
                if (content != "null" || el.isString) return content
            }
        }
        return null
    }

    private fun JsonObject.bool(vararg keys: String): Boolean? {
        for (k in keys) {
            val el = this[k] ?: continue
            // The first present primitive key decides, even when it is not boolean. For
            // {"active":"yes","is_active":true} the result is null, and `parseOrderStatus` then
            // falls back to the status.
            if (el is JsonPrimitive) return el.booleanOrNull
        }
        return null
    }

    private fun JsonObject.num(vararg keys: String): Double? {
        for (k in keys) {
            val el = this[k] ?: continue
            if (el is JsonNull) continue
            if (el is JsonPrimitive) {
                val n = el.content.trim().toDoubleOrNull()
                // Unlike `bool`, non-numeric content here moves on to the next alias rather than
                // ending the search.
                if (n != null) return n
            }
        }
        return null
    }

    private fun JsonObject.obj(vararg keys: String): JsonObject? {
        for (k in keys) {
            val el = this[k]
            if (el is JsonObject) return el
        }
        return null
    }

    private fun JsonObject.array(vararg keys: String): JsonArray? {
        for (k in keys) {
            val el = this[k]
            // Present keys holding something other than an array are skipped, so `plans` holding
            // an object still lets `variants` or `data` supply the list.
            if (el is JsonArray) return el
        }
        return null
    }
}
