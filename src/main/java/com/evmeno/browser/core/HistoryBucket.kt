/*
 * Day buckets for history; their declaration order sets the section order.
 */
package com.evmeno.browser.core

enum class HistoryBucket {
    TODAY,
    YESTERDAY,
    EARLIER,
}
