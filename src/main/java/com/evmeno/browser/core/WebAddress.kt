/*
 * Turns address text into a WebAddress, or null when it is not http(s), contains whitespace,
 * control characters, backslashes, user info, percent escapes or a bad port, or when its host is
 * rejected. Because the constructor is private, parse is the only way in. Each instance rebuilds
 * its text from the scheme, host, port and ASCII-encoded suffix. secure and insecure switch the
 * scheme through copy.
 */
package com.evmeno.browser.core

import java.net.URI

/**
 * Strictly parsed http(s) address: canonical host, optional port and the raw
 * path/query/fragment suffix.
 */
@ConsistentCopyVisibility
data class WebAddress private constructor(
    val scheme: String,
    val host: String,          // canonical FQDN or bracketed IP literal
    val port: Int?,
    private val suffix: String // path?query#fragment
) {
    val url: String
        get() = "$scheme://$host${port?.let { ":$it" } ?: ""}$suffix"

    /**
     * Only port 80 is dropped here, whatever the scheme.
     */
    val authority: String
        get() = host + (port?.takeIf { it != 80 }?.let { ":$it" } ?: "")

    /**
     * An explicit port 80 is cleared when switching to https; other ports stay.
     */
    fun secure(): WebAddress =
        if (scheme == "https") this else copy(scheme = "https", port = port?.takeIf { it != 80 })

    fun insecure(): WebAddress =
        if (scheme == "http") this else copy(scheme = "http", port = port?.takeIf { it != 443 })

    companion object {
        // Group 1 is either a bracketed literal or a colon-free run; group 2 is the optional digit
        // port.
        private val authorityPattern = Regex("""(\[[0-9a-fA-F:.]+]|[^:]+)(?::([0-9]+))?""")
        private val decimal = Regex("""[0-9]{1,3}""")
        private val ipv4Like = Regex("""[0-9.]+""")
        private val numericLabel = Regex("""(?:[0-9]+|0[xX][0-9a-fA-F]+)""")

        fun parse(input: String): WebAddress? {
            if (input.any { it.isWhitespace() || Character.isISOControl(it) || it == '\\' }) return null
            val uri = runCatching { URI(input) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return null
            val rawAuthority = uri.rawAuthority ?: return null
            // Rejects user info and percent-encoded hosts before matching.
            if (rawAuthority.contains('@') || rawAuthority.contains('%')) return null
            val authority = authorityPattern.matchEntire(rawAuthority) ?: return null
            val host = if (authority.groupValues[1].startsWith('[')) {
                uri.host?.lowercase() ?: return null
            } else {
                val canonical = authority.groupValues[1].canonicalHost() ?: return null
                // A numeric last label is only accepted as part of a dotted-decimal IPv4 address
                val last = canonical.substringAfterLast('.')
                if (numericLabel.matches(last) && !canonical.isIpv4()) return null
                canonical
            }
            val port = authority.groups[2]?.value?.toIntOrNull()
            // Digits that overflow Int, 0, or values such as 70000 give null.
            if (authority.groups[2]?.value != null && (port == null || port !in 1..65535)) return null
            // Re-encodes non-ASCII characters so the raw path, query and fragment copied below are
            // ASCII.
            val normalized = runCatching { URI(uri.toASCIIString()) }.getOrNull() ?: return null
            val suffix = buildString {
                append(normalized.rawPath ?: "")
                normalized.rawQuery?.let { append('?').append(it) }
                normalized.rawFragment?.let { append('#').append(it) }
            }
            return WebAddress(scheme, host, port, suffix)
        }

        private fun String.isIpv4(): Boolean {
            if (!ipv4Like.matches(this)) return false
            val parts = split('.')
            return parts.size == 4 && parts.all {
                decimal.matches(it) && (it.length == 1 || it[0] != '0') && it.toInt() <= 255
            }
        }
    }
}
