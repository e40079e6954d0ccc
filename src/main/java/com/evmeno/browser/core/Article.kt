package com.evmeno.browser.core

/** A page's readable article, as the reader shows it. */
data class Article(val title: String, val text: String)
