package com.evmeno.browser.core

/**
 * Public-suffix rules, one a line: "com", "co.uk", a wildcard "*.ck" or an exception "!www.ck";
 * text after "//" is a comment. A host's site is its registrable domain: its public suffix and one
 * more label.
 */
class SiteDomains(rules: Sequence<String>) {
    private val suffixes = HashSet<String>()
    private val wildcards = HashSet<String>()
    private val exceptions = HashSet<String>()

    init {
        rules.map { it.substringBefore("//").trim().lowercase() }.filter { it.isNotEmpty() }.forEach { rule ->
            when {
                rule.startsWith("!") -> exceptions += rule.drop(1)
                rule.startsWith("*.") -> wildcards += rule.drop(2)
                else -> suffixes += rule
            }
        }
    }

    /**
     * The registrable domain of a canonical host, or null for an IP literal, a single label or a
     * host that is itself a public suffix. Without a matching rule the last label is the suffix.
     */
    fun registrableDomainOfCanonicalHost(host: String): String? {
        if (host.startsWith('[') || host.all { it.isDigit() || it == '.' }) return null
        val labels = host.split('.')
        // Longer candidates are tried first, so the longest matching rule wins.
        for (i in labels.indices) {
            val candidate = labels.subList(i, labels.size).joinToString(".")
            // An exception rule makes its own name registrable.
            if (candidate in exceptions) return candidate
            val parent = labels.subList(minOf(i + 1, labels.size), labels.size).joinToString(".")
            if (candidate in suffixes || (i + 1 < labels.size && parent in wildcards)) {
                return if (i == 0) null else labels[i - 1] + "." + candidate
            }
        }
        return if (labels.size < 2) null else labels.takeLast(2).joinToString(".")
    }

    /** The key that per-site settings are stored under: the registrable domain, else the host. */
    fun siteKey(host: String): String {
        val canonical = host.canonicalHost() ?: return host
        return registrableDomainOfCanonicalHost(canonical) ?: canonical
    }
}
