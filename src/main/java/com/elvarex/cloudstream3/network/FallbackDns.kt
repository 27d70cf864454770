package com.elvarex.cloudstream3.network

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * A Dns implementation that falls back to alternative resolvers when the primary fails.
 *
 * When the primary DNS fails to resolve a hostname, this
 * class will try each fallback resolver in order.
 */
class FallbackDns(
    private val primary: Dns,
    private val fallbacks: List<Dns>
) : Dns {

    constructor(primary: Dns, vararg fallbacks: Dns) : this(primary, fallbacks.toList())

    override fun lookup(hostname: String): List<InetAddress> {
        // Try the primary resolver first
        try {
            val result = primary.lookup(hostname)
            // An empty list counts as a failure too, so the fallbacks are tried without any
            // warning being logged.
            if (result.isNotEmpty()) {
                return result
            }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "Primary DNS failed for $hostname: ${e.message}, trying fallbacks")
        } catch (e: IOException) {
            Log.w(TAG, "Primary DNS failed for $hostname: ${e.message}, trying fallbacks")
        }

        // Try each fallback in order
        var lastException: Exception? = null
        // Only IOException, which includes UnknownHostException, is caught. Any other exception
        // stops the search and propagates.
        for ((index, fallback) in fallbacks.withIndex()) {
            try {
                val result = fallback.lookup(hostname)
                if (result.isNotEmpty()) {
                    return result
                }
            } catch (e: UnknownHostException) {
                lastException = e
                Log.w(TAG, "Fallback DNS #$index failed for $hostname: ${e.message}")
            } catch (e: IOException) {
                lastException = e
                Log.w(TAG, "Fallback DNS #$index failed for $hostname: ${e.message}")
            }
        }

        // If all fallbacks failed, rethrow the last UnknownHostException or wrap the last error
        throw lastException as? UnknownHostException
            ?: UnknownHostException("Unable to resolve host \"$hostname\": all DNS resolvers failed").also {
                // Only a fallback's error becomes the cause, and the primary's is dropped. With no
                // fallbacks, or only empty results, lastException stays null and the thrown
                // exception has no cause.
                lastException?.let { e -> it.initCause(e) }
            }
    }

    companion object {
        private const val TAG = "FallbackDns"
    }
}
