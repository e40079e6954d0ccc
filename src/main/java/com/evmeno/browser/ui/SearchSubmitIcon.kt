/*
 * Draws the arrow button that submits the search field, passing the given input and callback to a
 * tool icon.
 */
package com.evmeno.browser.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import com.evmeno.browser.R

internal class SearchSubmitIcon(
    private val input: TextFieldValue,
    private val onSubmit: () -> Unit,
) {
    @Composable
    fun Content() {
        ToolIcon(
            icon = Icons.Default.ArrowForward,
            label = R.string.search_open,
            enabled = input.text.isNotBlank(),
            onClick = onSubmit,
        )
    }
}
