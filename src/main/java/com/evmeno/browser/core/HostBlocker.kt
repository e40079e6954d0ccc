package com.evmeno.browser.core

/**
 * Text after '#' is dropped, and lines that canonicalHost rejects are skipped.
 */
class HostBlocker(lines: Sequence<String>, private val domains: SiteDomains) {
    /** Canonical — see [canonicalHost]. */
    private val hosts: HashSet<String> = lines
        .map { it.substringBefore('#') }
        .mapNotNull { it.canonicalHost() }
        .toHashSet()

    private fun matches(canonicalHost: String, domain: String): Boolean {
        var candidate = canonicalHost
        // This walks up by dropping the leftmost label. For "a.ads.example.com" with domain
        // "example.com" it checks a.ads.example.com, ads.example.com and example.com, then stops.
        // Nothing above the registrable domain is ever tested.
        while (true) {
            if (candidate in hosts) return true
            if (candidate == domain) return false
            candidate = candidate.substringAfter('.')
        }
    }

    /** Whether [rawHost] or any parent up to its registrable domain is listed. No
     * first-party exemption applies here. */
    fun blocks(rawHost: String): Boolean {
        val host = rawHost.canonicalHost() ?: return false
        val domain = domains.registrableDomainOfCanonicalHost(host) ?: return false
        return matches(host, domain)
    }

    /**
     * For subresource requests. First-party resources are exempt.
     *
     * @param pageSite registrable domain of the page's committed URL, or `null` when
     *   it is unknown; a null value blocks nothing.
     */
    fun blocksResource(requestHost: String, pageSite: String?, blockingEnabled: Boolean): Boolean {
        // With blocking off or an unknown page site, nothing is looked up at all.
        if (!blockingEnabled || pageSite == null) return false
        val host = requestHost.canonicalHost() ?: return false
        val domain = domains.registrableDomainOfCanonicalHost(host) ?: return false
        // A request on the page's own registrable domain is first-party and never blocked, even
        // when listed.
        if (domain == pageSite) return false
        return matches(host, domain)
    }
}
