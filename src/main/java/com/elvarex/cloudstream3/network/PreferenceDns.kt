/*
 * Chooses a resolver on every lookup from the DNS setting and builds at most one DoH client per
 * setting value. The chosen resolver and the system one are each wrapped in IPv4OnlyDns, then
 * combined in FallbackDns. The bootstrap client sends the DoH queries.
 */
package com.elvarex.cloudstream3.network

import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream4.AppSettings
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Resolves through the resolver chosen in settings.general.dns (R.array.dns_pref_values: 0 the
 * system, then DNS-over-HTTPS by host name), IPv4 first, falling back to the system resolver.
 * The setting is read at each lookup, so a change applies to the next connection.
 */
class PreferenceDns(private val bootstrap: OkHttpClient) : Dns {
    /**
     * One DoH client per setting value, built on first use. Concurrent lookups share it, and
     * getOrPut keeps only one.
     */
    private val resolvers = ConcurrentHashMap<Int, Dns>()

    override fun lookup(hostname: String): List<InetAddress> {
        // With no application context, or a setting that cannot be read, the choice is 0.
        val choice = CloudStreamApp.context
            ?.let { runCatching { AppSettings(it).general.dns.get() }.getOrNull() } ?: 0
        // A value with no entry in DOH_URLS, such as 0 or an unknown 7, uses Dns.SYSTEM.
        val chosen = DOH_URLS[choice]
            ?.let { url -> resolvers.getOrPut(choice) { DnsOverHttps.Builder().client(bootstrap).url(url.toHttpUrl()).build() } }
            ?: Dns.SYSTEM
        // The wrappers are built fresh on every lookup; only the DoH clients are cached.
        return FallbackDns(IPv4OnlyDns(chosen), IPv4OnlyDns(Dns.SYSTEM)).lookup(hostname)
    }

    private companion object {
        /** Keyed by the values of R.array.dns_pref_values, in the order of R.array.dns_pref. */
        val DOH_URLS = mapOf(
            1 to "https://dns.google/dns-query",
            2 to "https://cloudflare-dns.com/dns-query",
            3 to "https://dns.adguard-dns.com/dns-query",
            4 to "https://dns.quad9.net/dns-query",
        )
    }
}
