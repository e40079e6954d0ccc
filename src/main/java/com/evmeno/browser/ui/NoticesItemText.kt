package com.evmeno.browser.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The notices content rendered by [NoticesScreen]. */
private fun noticesItemText(notices: String): @Composable LazyItemScope.() -> Unit = {
    Text(notices, style = MaterialTheme.typography.bodyMedium)
}
