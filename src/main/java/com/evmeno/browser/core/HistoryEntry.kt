/*
 * One visited page, with its visit time in epoch milliseconds.
 */
package com.evmeno.browser.core

data class HistoryEntry(
    val title: String,
    val url: String,
    val visitedAt: Long,
)
