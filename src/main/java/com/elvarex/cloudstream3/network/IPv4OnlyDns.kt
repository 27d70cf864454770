package com.elvarex.cloudstream3.network

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * A Dns implementation that returns only the IPv4 addresses of a lookup,
 * or every address if none of them is IPv4.
 */
class IPv4OnlyDns(
    private val delegate: Dns = Dns.SYSTEM
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = delegate.lookup(hostname)
        // Delegate exceptions propagate unchanged. For example, [v4a, v6, v4b] yields [v4a, v4b]
        // in order, while [v6] alone is returned as is.
        return addresses
            .filterIsInstance<Inet4Address>()
            .ifEmpty {
                // If no IPv4 addresses found, fall back to whatever the delegate returned
                addresses
            }
    }
}
