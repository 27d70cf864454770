package com.elvarex.cloudstream3.ui.settings

import com.elvarex.cloudstream3.mvvm.safe

/**
 * A simple class which describes an algorithm name and a ByteArray digest pair.
 */
data class DigestPair(
    val algorithm: String,
    val digest: ByteArray,
) {
    /**
     * Compares digest bytes by content, because ByteArray equality checks identity by default.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val pair = other as? DigestPair ?: return false
        if (algorithm != pair.algorithm) return false
        if (!digest.contentEquals(pair.digest)) return false
        return true
    }

    /**
     * Uses contentHashCode so that equal digests give equal hashes, matching equals.
     */
    override fun hashCode(): Int {
        return algorithm.hashCode() * 31 + digest.contentHashCode()
    }

    companion object {
        /**
         * Parses something in the format "algorithm:bytearrayHexEncoded" or "algorithm-bytearrayHexEncoded"
         *
         * @param digestPair in the format above.
         * @return If the input is in the correct format: a non null [DigestPair], otherwise null.
         */
        fun parse(digestPair: String?): DigestPair? {
            // limit = 2 keeps any later separators in the digest part. For example, "sha256:ab:cd"
            // gives ["sha256", "ab:cd"], and that digest part then fails to parse as hex.
            val parts = digestPair?.split(":", limit = 2) ?: return null

            val split = if (parts.size == 2) {
                parts
            } else {
                // Fall back to "-" as the separator
                digestPair.split("-", limit = 2).takeIf { it.size == 2 } ?: return null
            }
            val algorithm = split.getOrNull(0) ?: return null
            // Invalid hex makes hexToByteArray throw. The call is wrapped in safe, and a null
            // result rejects the input.
            val digestValue = safe {
                split.getOrNull(1)?.hexToByteArray()
            } ?: return null
            return DigestPair(
                algorithm,
                digestValue,
            )
        }
    }
}
