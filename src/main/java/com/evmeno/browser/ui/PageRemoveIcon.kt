package com.evmeno.browser.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

import com.evmeno.browser.R
import com.evmeno.browser.data.Page

/** Create the trailing remove action for [page]. */
internal fun pageRemoveIcon(
    onRemove: (Page) -> Unit,
    page: Page,
): @Composable () -> Unit = {
    ToolIcon(Icons.Default.Close, R.string.common_delete, onClick = { onRemove(page) })
}
