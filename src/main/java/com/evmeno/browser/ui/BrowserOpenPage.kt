/*
 * Adapts a BrowserController into a function that opens whichever Page it receives.
 */
package com.evmeno.browser.ui

import com.evmeno.browser.data.Page
import com.evmeno.browser.web.BrowserController

private class BrowserOpenPage(private val browser: BrowserController) : (Page) -> Unit {
    override fun invoke(page: Page) = browser.open(page)
}
