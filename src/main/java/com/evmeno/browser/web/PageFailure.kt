/*
 * A failed load: its kind, the failed address and an optional fallback address.
 */
package com.evmeno.browser.web

import com.evmeno.browser.core.WebAddress

data class PageFailure(val type: FailureType, val address: WebAddress, val fallback: WebAddress? = null)
