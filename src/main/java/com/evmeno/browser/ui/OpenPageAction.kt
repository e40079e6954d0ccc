/*
 * Binds a page to a callback as a no-argument handler that opens it.
 */
package com.evmeno.browser.ui

import com.evmeno.browser.data.Page

private class OpenPageAction(
    private val onOpen: (Page) -> Unit,
    private val page: Page,
) : () -> Unit {
    override fun invoke() {
        onOpen(page)
    }
}
