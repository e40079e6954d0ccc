package com.evmeno.browser.ui

import com.evmeno.browser.core.HistoryEntry

/** Create the content-type lambda for [items]. */
private fun historyItemContentType(
    items: List<HistoryEntry>,
    contentType: (HistoryEntry) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
