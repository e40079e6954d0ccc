package com.evmeno.browser.ui

import com.evmeno.browser.data.Page

/** Select a page's URL. */
private fun pageUrlGetter(): (Page) -> String = { page -> page.url }
