/*
 * Gives two equivalent ways to map a page to its URL: an object and a lambda.
 */
package com.evmeno.browser.ui

import com.evmeno.browser.data.Page

private object PageUrlGetter : (Page) -> String {
    override fun invoke(page: Page): String = page.url
}

/** Select a page's URL. */
private fun pageUrlGetter(): (Page) -> String = { page -> page.url }
