package com.evmeno.browser.ui

import com.evmeno.browser.data.Page

/** Create the row-open action for one page entry. */
internal fun pageOpenAction(
    onOpen: (Page) -> Unit,
    page: Page,
): () -> Unit = { onOpen(page) }
