/*
 * Draws one tab in a lazy grid as an outlined card. The invoke operator looks up the tab by its
 * grid index. It highlights the card when the tab's id matches the controller's active tab, and it
 * delegates the card's row to TabCardContent. Tapping the card hands the tab to onOpen, while the
 * close icon asks the controller to close the tab by id.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evmeno.browser.R
import com.evmeno.browser.web.BrowserController
import com.evmeno.browser.web.BrowserTab

internal class TabItemContent(
    private val items: List<BrowserTab>,
    private val browser: BrowserController,
    private val onOpen: (BrowserTab) -> Unit,
) {
    // The active tab is highlighted with the surface variant color.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's index must fall within items; an index past the end of the list throws.
        val tab = items[index]
        // Only ids are compared, so exactly the tab whose id equals the active one gets the
        // surface variant color.
        val isActive = tab.id == browser.active.id
        OutlinedCard(
            onClick = { onOpen(tab) },
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = if (isActive) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
        ) {
            TabCardContent(tab = tab, browser = browser)
        }
    }
}

/** The tab's title, or its address, with a button that closes the tab. */
@Composable
private fun TabCardContent(tab: BrowserTab, browser: BrowserController) {
    Row(modifier = Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank title falls back to the url, and a null url falls back to the new-tab string;
        // text longer than two lines ends in an ellipsis.
        Text(
            tab.title.ifBlank { tab.url ?: stringResource(R.string.tabs_new) },
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Closing goes straight to the controller by id and does not call onOpen.
        ToolIcon(Icons.Default.Close, R.string.tabs_close, onClick = { browser.close(tab.id) })
    }
}
