package com.evmeno.browser.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.evmeno.browser.data.Page

/** Create the headline composable for [page]. */
internal fun pageLabelText(page: Page): @Composable () -> Unit = {
    Text(page.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
