/*
 * A day bucket and its entries; sections never builds an empty one.
 */
package com.evmeno.browser.core

data class HistorySection(
    val bucket: HistoryBucket,
    val entries: List<HistoryEntry>,
)
