/*
 * Adapts a per-tab span function to the grid's index-based span signature, passing the span scope
 * through unchanged along with the tab at that index.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.evmeno.browser.web.BrowserTab

private class TabItemSpan(
    private val span: (LazyGridItemSpanScope, BrowserTab) -> GridItemSpan,
    private val items: List<BrowserTab>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
