/*
 * Provides one shared HTTP client. GET and POST both go through execute, which adds the headers,
 * sets an optional per-call timeout and runs the blocking call on the IO dispatcher. Lookups go
 * through PreferenceDns, so the resolver setting applies to every request. A non-2xx reply is read
 * in full and closed, then thrown with its body rebuilt from the text.
 */
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.network.PreferenceDns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody

/** The shared HTTP client. */
val app = Requests()

/**
 * The app's small HTTP client over one OkHttpClient. Requests run on the IO dispatcher; a reply
 * outside 2xx throws [HttpStatusException], whose response still holds the body's text.
 */
class Requests {
    private val client: OkHttpClient = OkHttpClient().let { plain ->
        // The DNS-over-HTTPS resolvers ask through the plain client, which resolves by the system.
        plain.newBuilder().dns(PreferenceDns(plain)).build()
    }

    /** [timeout] is in seconds; 0 keeps the client's own timeouts. */
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeout: Long = 0L,
    ): AppResponse = execute(Request.Builder().url(url).get(), headers, timeout)

    /** Sends [json] as a JSON body (written by [mapper]). */
    suspend fun post(
        url: String,
        headers: Map<String, String> = emptyMap(),
        json: Any? = null,
        timeout: Long = 0L,
    ): AppResponse {
        // Jackson writes a null json as the literal null, so a POST always has a body.
        val body = mapper.writeValueAsString(json).toRequestBody(JSON_TYPE)
        return execute(Request.Builder().url(url).post(body), headers, timeout)
    }

    private suspend fun execute(
        builder: Request.Builder,
        headers: Map<String, String>,
        timeout: Long,
    ): AppResponse = withContext(Dispatchers.IO) {
        headers.forEach { (name, value) -> builder.header(name, value) }
        val call = client.newCall(builder.build())
        // An OkHttp call timeout covers the whole call, from connecting to reading the body. For
        // example, 30 fails the call after 30 seconds.
        if (timeout > 0) call.timeout().timeout(timeout, TimeUnit.SECONDS)
        val response = call.execute()
        // The error body is read and the response closed, then a copy with a string-backed body is
        // thrown. Callers can read the error text after the connection is released, and the
        // original content type is kept.
        if (!response.isSuccessful) {
            val type = response.body.contentType()
            val text = response.use { it.body.string() }
            throw HttpStatusException(response.newBuilder().body(text.toResponseBody(type)).build())
        }
        // On success the response stays open; the caller streams or reads it through AppResponse.
        AppResponse(response)
    }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
