package com.evmeno.browser.ui

import com.evmeno.browser.data.Page

/** Content type for page rows; always null. */
private val PageItemNullContentType: (Page) -> Any? = { null }
