/*
 * Turns a per-tab key function into an index-based one by reading items[index].
 */
package com.evmeno.browser.ui

import com.evmeno.browser.web.BrowserTab

private class TabItemKey(
    private val key: (BrowserTab) -> Any,
    private val items: List<BrowserTab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
