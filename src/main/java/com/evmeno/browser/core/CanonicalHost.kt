package com.evmeno.browser.core

import java.net.IDN

/**
 * The canonical form of a host name: trimmed, without a trailing dot, in lowercase ASCII (an
 * internationalized name becomes its punycode form). Null when the text is not a host name: empty,
 * longer than 253 characters, or with a label that is empty, longer than 63 characters or holds
 * anything but letters, digits, '-' and '_'.
 */
fun String.canonicalHost(): String? {
    val trimmed = trim().removeSuffix(".")
    if (trimmed.isEmpty()) return null
    val ascii = runCatching { IDN.toASCII(trimmed, IDN.ALLOW_UNASSIGNED) }.getOrNull()?.lowercase() ?: return null
    if (ascii.length > 253) return null
    return ascii.takeIf {
        it.split('.').all { label ->
            label.length in 1..63 && label.all { c -> c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' }
        }
    }
}
