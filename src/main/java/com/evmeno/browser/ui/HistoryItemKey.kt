package com.evmeno.browser.ui

import com.evmeno.browser.core.HistoryEntry

/** Create the key lambda for [items]. */
private fun historyItemKey(
    items: List<HistoryEntry>,
    key: (HistoryEntry) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
