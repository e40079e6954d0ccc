package com.evmeno.browser.data

import com.evmeno.browser.core.WebAddress

/** A remembered page. */
data class Page(val title: String, val url: String) {
    val host: String get() = WebAddress.parse(url)?.host.orEmpty()
    val favoriteKey: String get() = host.removePrefix("www.")
    /**
     * This is empty when the title is blank and the url does not parse.
     */
    val label: String get() = title.ifBlank { host }
}
