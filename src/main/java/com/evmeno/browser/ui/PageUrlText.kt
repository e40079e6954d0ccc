package com.evmeno.browser.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.evmeno.browser.data.Page

/** Create the supporting URL composable for [page]. */
internal fun pageUrlText(page: Page): @Composable () -> Unit = {
    Text(page.url, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
