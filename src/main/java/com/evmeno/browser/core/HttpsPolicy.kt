/*
 * Plain HTTP passes when the policy is off, or for the one allowed authority.
 */
package com.evmeno.browser.core

data class HttpsPolicy(
    val enabled: Boolean,
    val allowedHttpAuthority: String?,
) {
    fun allows(address: WebAddress): Boolean =
        !enabled || address.scheme == "https" || address.authority == allowedHttpAuthority

    fun preferred(address: WebAddress): WebAddress = if (allows(address)) address else address.secure()
}
