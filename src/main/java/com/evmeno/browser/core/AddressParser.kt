/*
 * Sorts typed address-bar text into the AddressInput cases. Text starting with http or https is
 * parsed as it is. Other text is tried behind an https prefix and opened when its host looks
 * navigable. Otherwise it becomes a search or is rejected.
 */
package com.evmeno.browser.core

object AddressParser {
    private val scheme = Regex("^[a-z][a-z0-9+.-]*:", RegexOption.IGNORE_CASE)
    private val hostWithPort = Regex("^(?:[^:/?#]+|\\[[^]]+]):[0-9]+(?:[/?#]|$)")
    private val searchOperators = setOf("site:", "inurl:", "intitle:", "filetype:", "before:", "after:", "related:")

    fun parse(text: String): AddressInput {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return AddressInput.Empty
        if (trimmed.startsWith("http:", true) || trimmed.startsWith("https:", true)) {
            return WebAddress.parse(trimmed)?.let { AddressInput.Open(it) } ?: AddressInput.Invalid
        }
        val bareHost = trimmed.removePrefix("//")
        val candidate = WebAddress.parse("https://$bareHost")
        // A dotted, loopback or bracketed host is a guess at navigation intent.
        // A bare "word" stays a search so ordinary queries do not need explicit routing.
        val looksLikeHost = candidate != null && (
            candidate.host.contains('.') || candidate.host == "localhost" || candidate.host.startsWith('[')
        )
        if (looksLikeHost) return AddressInput.Open(candidate)
        val detected = scheme.find(trimmed)?.value?.lowercase()
        // Text is searched when it has no scheme-like prefix, starts with a search operator such
        // as "site:", or has a host:port shape like "foo:8080". Another scheme such as "mailto:x",
        // or a leading "//" that gave no navigable host, is Invalid.
        return if (!trimmed.startsWith("//") && (detected == null || detected in searchOperators || hostWithPort.containsMatchIn(trimmed))) {
            AddressInput.Search(trimmed)
        } else AddressInput.Invalid
    }
}
