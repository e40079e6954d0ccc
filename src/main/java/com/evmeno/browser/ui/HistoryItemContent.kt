/*
 * Builds the lazy-list row for one history entry. The item lambda looks up the entry by index and
 * shows its title, or its address when the title is blank, with the address beneath. Tapping the
 * row hands the entry to the caller's callback, and the close icon asks the browser's data layer
 * to delete history by that address. A divider follows each row.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evmeno.browser.R
import com.evmeno.browser.core.HistoryEntry
import com.evmeno.browser.web.BrowserController

/** Creates the content for the item at an index of [items]. */
internal fun historyItemContent(
    items: List<HistoryEntry>,
    onOpen: (HistoryEntry) -> Unit,
    browser: BrowserController,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    ListItem(
        headlineContent = { HistoryEntryHeadline(entry) },
        supportingContent = { Text(entry.url, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = historyOpenAction(onOpen, entry)),
        trailingContent = { ToolIcon(Icons.Default.Close, R.string.common_delete, onClick = { browser.data.deleteHistory(entry.url) }) },
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
}

/** The entry's title, or its address when the title is blank. */
@Composable
private fun HistoryEntryHeadline(entry: HistoryEntry) {
    // ifBlank also covers whitespace-only titles, so a title of "   " shows the address instead.
    Text(entry.title.ifBlank { entry.url }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Binds the entry when the row is built, so a tap passes this row's entry to onOpen.
 */
private fun historyOpenAction(
    onOpen: (HistoryEntry) -> Unit,
    entry: HistoryEntry,
): () -> Unit = { onOpen(entry) }
