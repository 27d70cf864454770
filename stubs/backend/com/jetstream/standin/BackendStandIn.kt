/*
 * Stand-in for the app's backend (licence, payment, referral, Telegram link, announcements,
 * plugin repository and update manifest), not the real service: a small HTTP server on this
 * machine that tests start in-process and the README's start runs. It grants nothing: licence
 * verify and ping always answer inactive, and an order is paid only when a test calls markPaid.
 * Static answers come from the files in stubs/backend/data (or the folder given to it).
 */
package com.jetstream.standin

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BackendStandIn(
    private val dataDir: File = File(System.getProperty("backend.data") ?: "stubs/backend/data"),
) {
    data class Order(
        val number: String,
        val deviceId: String,
        val planId: String,
        val voucher: String?,
        val referrer: String?,
        val telegramUsername: String?,
        val amount: Long,
        val discount: Long,
        val expiresAt: Instant,
        val durationDays: Long?,
        var paidAt: Instant? = null,
    )

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val mapper = jacksonObjectMapper()
    private val lock = Any()
    private var server: HttpServer? = null
    private var baseUrl = ""
    private val orders = LinkedHashMap<String, Order>()
    private val telegramLinks = HashMap<String, String>()
    private val referralCodes = HashMap<String, String>()
    private val referralClaims = HashMap<String, String>()

    /** While set, licence verify and ping answers (still refusals) wait until a test counts it down. */
    @Volatile
    var licenceHold: CountDownLatch? = null

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the base URL, e.g. http://127.0.0.1:4321. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            try {
                respond(ex, runCatching { route(ex) }.getOrElse { json(500, mapOf("error" to it.toString())) })
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Marks an order paid (what the payment provider would do); false for an unknown order. */
    fun markPaid(orderNumber: String): Boolean = synchronized(lock) {
        val order = orders[orderNumber] ?: return false
        if (order.paidAt == null) order.paidAt = Instant.now()
        true
    }

    fun order(orderNumber: String): Order? = synchronized(lock) { orders[orderNumber]?.copy() }

    val lastOrder: Order? get() = synchronized(lock) { orders.values.lastOrNull()?.copy() }

    /** The Telegram username last linked to this device id, if any. */
    fun linkedTelegram(deviceId: String): String? = synchronized(lock) { telegramLinks[deviceId] }

    val telegramLinksSnapshot: Map<String, String> get() = synchronized(lock) { telegramLinks.toMap() }

    /** This device's referral code (made on first use), as GET /api/license/referral/code gives it. */
    fun referralCode(deviceId: String): String = synchronized(lock) {
        referralCodes.getOrPut(normalize(deviceId)) {
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            generateSequence { (1..5).map { alphabet.random() }.joinToString("") }
                .first { it !in referralCodes.values }
        }
    }

    /** The code a device has claimed, if any. */
    fun claimedReferral(deviceId: String): String? = synchronized(lock) { referralClaims[normalize(deviceId)] }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body: Map<String, Any?> =
            if (ex.requestMethod == "POST") runCatching { mapper.readValue<Map<String, Any?>>(ex.requestBody) }.getOrDefault(emptyMap()) else emptyMap()
        fun arg(key: String) = body[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val base = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        return when (ex.requestMethod + " " + path) {
            "POST /api/license/verify", "POST /api/license/ping" -> json(200, mapOf<String, Any?>(
                "status" to "INACTIVE",
                "is_active" to false,
                "valid" to false,
                "device_id" to arg("device_id"),
                "message" to "Perangkat belum aktif. Pilih paket untuk mengaktifkan.",
            ).also { licenceHold?.await(30, TimeUnit.SECONDS) })
            "GET /api/license/paywall-config" -> file("paywall-config.json")
            "GET /api/payment/plans" -> file("plans.json")
            "POST /api/payment/checkout" -> checkout(arg("device_id"), arg("plan"), arg("voucher"), arg("referrer"), arg("telegram_username"), base)
            "POST /api/license/telegram/link" -> {
                val device = arg("device_id")
                val user = arg("telegram_username")
                if (device == null || user == null) return json(400, mapOf("ok" to false, "error" to "device_id dan telegram_username wajib diisi"))
                synchronized(lock) { telegramLinks[device] = user }
                json(200, mapOf("ok" to true, "telegram_username" to user))
            }
            "GET /api/license/referral/code" -> {
                val device = query["device_id"]?.takeIf { it.isNotBlank() } ?: return json(400, mapOf("success" to false, "error" to "device_id wajib diisi"))
                json(200, mapOf("success" to true, "referral_code" to referralCode(device)))
            }
            "POST /api/license/referral/claim" -> claim(arg("device_id"), arg("referral_code"))
            "GET /api/announcements/active" -> file("announcements.json")
            "GET /api/repo.json" -> file("repo.json")
            "GET /api/update.json" -> {
                val manifest = mapper.readValue<MutableMap<String, Any?>>(File(dataDir, "update.json"))
                @Suppress("UNCHECKED_CAST")
                val files = manifest["downloads"] as? Map<String, String> ?: emptyMap()
                manifest["downloads"] = files.mapValues { (_, name) ->
                    val bytes = File(dataDir, "update/$name").readBytes()
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    mapOf("url" to "$base/api/update/$name", "size_bytes" to bytes.size, "sha256" to sha)
                }
                json(200, manifest)
            }
            else -> when {
                ex.requestMethod == "GET" && path.startsWith("/api/plugins/") -> served("plugins", path.removePrefix("/api/plugins/"))
                ex.requestMethod == "GET" && path.startsWith("/api/update/") -> served("update", path.removePrefix("/api/update/"))
                ex.requestMethod == "GET" && ORDER_STATUS.matches(path) ->
                    status(ORDER_STATUS.find(path)!!.groupValues[1], query["device_id"])
                else -> json(404, mapOf("error" to "not found"))
            }
        }
    }

    private fun checkout(device: String?, planId: String?, voucher: String?, referrer: String?, telegram: String?, base: String): Reply {
        if (device == null) return json(400, mapOf("success" to false, "error" to "device_id wajib diisi"))
        val plan = mapper.readTree(File(dataDir, "plans.json"))["plans"].firstOrNull { it["id"].asText() == planId }
            ?: return json(400, mapOf("success" to false, "error" to "Paket tidak ditemukan."))
        val vouchers = mapper.readValue<Map<String, Long>>(File(dataDir, "vouchers.json"))
        val discount = if (voucher == null) 0L else vouchers[voucher.uppercase()]
            ?: return json(400, mapOf("success" to false, "error" to "Kode voucher tidak valid."))
        val price = plan["price"].asLong()
        val amount = (price - discount).coerceAtLeast(0)
        val order = synchronized(lock) {
            val number = "JS%06d".format(orders.size + 1)
            val days = plan["duration_days"]?.takeIf { it.isNumber }?.asLong()
            val expires = Instant.now().plus(ORDER_MINUTES, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
            Order(number, device, planId!!, voucher, referrer, telegram, amount, price - amount, expires, days).also { orders[number] = it }
        }
        return json(200, mapOf(
            "success" to true,
            "order_number" to order.number,
            "amount" to order.amount,
            "discount" to order.discount.takeIf { it > 0 },
            "qris_payload" to qris(order),
            "expires_at" to order.expiresAt.toString(),
            "expires_in_seconds" to ORDER_MINUTES * 60,
            "status_url" to "$base/api/payment/orders/${order.number}/status?device_id=${order.deviceId}",
        ))
    }

    private fun status(number: String, device: String?): Reply = synchronized(lock) {
        val order = orders[number]?.takeIf { normalize(it.deviceId) == device?.let(::normalize) }
            ?: return json(404, mapOf("success" to false, "error" to "Order tidak ditemukan."))
        val paidAt = order.paidAt
        if (paidAt == null) {
            val left = (order.expiresAt.epochSecond - Instant.now().epochSecond).coerceAtLeast(0)
            return json(200, mapOf("order_number" to number, "status" to "PENDING", "expires_in_seconds" to left))
        }
        val licenceEnd = order.durationDays?.let { paidAt.plus(it, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString() }
        json(200, mapOf("order_number" to number, "status" to "COMPLETED", "expires_at" to licenceEnd))
    }

    private fun claim(device: String?, code: String?): Reply = synchronized(lock) {
        val claimer = device?.let { normalize(it) } ?: return json(400, mapOf("success" to false, "message" to "device_id wajib diisi"))
        val owner = referralCodes.entries.firstOrNull { it.value == code?.uppercase() }?.key
        val refusal = when {
            owner == null -> "Kode referral tidak dikenal."
            owner == claimer -> "Tidak bisa memakai kode sendiri."
            claimer in referralClaims -> "Perangkat ini sudah memakai kode referral."
            else -> null
        }
        if (refusal != null) return json(200, mapOf("success" to false, "message" to refusal))
        referralClaims[claimer] = code!!.uppercase()
        json(200, mapOf("success" to true, "message" to "Kode referral berhasil dipakai."))
    }

    /** A QRIS-shaped (EMV tag-length-value) payload with its CRC; no real merchant behind it. */
    private fun qris(order: Order): String {
        fun tlv(tag: String, v: String) = tag + "%02d".format(v.length) + v
        val head = tlv("00", "01") + tlv("01", "12") + tlv("26", tlv("00", "ID.STANDIN") + tlv("01", "JETSTREAM")) +
            tlv("52", "5815") + tlv("53", "360") + tlv("54", order.amount.toString()) + tlv("58", "ID") +
            tlv("59", "JETSTREAM") + tlv("60", "JAKARTA") + tlv("62", tlv("01", order.number)) + "6304"
        var crc = 0xFFFF
        for (b in head.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return head + "%04X".format(crc)
    }

    private fun normalize(deviceId: String) = deviceId.trim().uppercase()

    private fun file(name: String) = Reply(200, File(dataDir, name).readBytes())

    private fun served(folder: String, name: String): Reply {
        val f = File(dataDir, "$folder/$name")
        if ("/" in name || name.startsWith(".") || !f.isFile) return json(404, mapOf("error" to "not found"))
        return Reply(200, f.readBytes(), "application/octet-stream")
    }

    private fun json(code: Int, value: Any?) = Reply(code, mapper.writeValueAsBytes(value))

    private fun respond(ex: HttpExchange, reply: Reply) {
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    companion object {
        private const val ORDER_MINUTES = 15L
        private val ORDER_STATUS = Regex("^/api/payment/orders/([^/]+)/status$")

        /** Usage: BackendStandIn [port] [dataDir]; prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = args.getOrNull(1)?.let { BackendStandIn(File(it)) } ?: BackendStandIn()
            println(standIn.start(args.getOrNull(0)?.toInt() ?: 0))
        }
    }
}
