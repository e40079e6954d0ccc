/*
 * Adapts a BrowserController into a no-argument function that calls its confirmDownload.
 */
package com.evmeno.browser.ui

import com.evmeno.browser.web.BrowserController

private class BrowserConfirmDownload(
    private val browser: BrowserController
) : () -> Unit {
    override fun invoke() = browser.confirmDownload()
}
