/*
 * Position and total of in-page find matches for a tab.
 */
package com.evmeno.browser.web

data class FindResult(val index: Int, val count: Int)
