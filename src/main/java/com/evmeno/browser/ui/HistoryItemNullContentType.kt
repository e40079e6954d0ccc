/*
 * Maps any item to a null content type, ignoring its argument.
 */
package com.evmeno.browser.ui

private val HistoryItemNullContentType: (Any) -> Any? = { null }
