/*
 * Adapts a BrowserController into a no-argument function calling dismissDownload.
 */
package com.evmeno.browser.ui

import com.evmeno.browser.web.BrowserController

private class BrowserDismissDownload(private val browser: BrowserController) : () -> Unit {
    override fun invoke() = browser.dismissDownload()
}
