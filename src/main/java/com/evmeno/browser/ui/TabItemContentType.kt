/*
 * Adapts a per-tab content type function to an index-based one by looking up items[index].
 */
package com.evmeno.browser.ui

import com.evmeno.browser.web.BrowserTab

private class TabItemContentType(
    private val contentType: (BrowserTab) -> Any?,
    private val items: List<BrowserTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
