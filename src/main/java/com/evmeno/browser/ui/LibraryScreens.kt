/*
 * Compose screens for the browser's library panels: tabs, saved page lists, grouped history,
 * downloads, settings and notices. Every full screen is a Column that starts with PanelHeader and
 * shows EmptyLabel when it has nothing to list. Lists are read from BrowserController and its data
 * on each recomposition, and derived lists are recomputed under remember keys. Destructive clears
 * go through ConfirmDialog, which is driven by a local confirming flag. The downloads screen alone
 * runs a coroutine, polling the download service until its entries settle.
 */
package com.evmeno.browser.ui

import android.app.DownloadManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evmeno.browser.R
import com.evmeno.browser.core.HistoryBucket
import com.evmeno.browser.core.HistoryGroups
import com.evmeno.browser.core.HistorySection
import com.evmeno.browser.core.SearchEngine
import com.evmeno.browser.data.DownloadStatus
import com.evmeno.browser.data.Page
import com.evmeno.browser.data.SavedDownload
import com.evmeno.browser.web.BrowserController

import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Top bar shared by the panels. The back icon comes first, the title takes all remaining width
 * through weight(1f), and any caller actions sit at the end of the row. title is a string resource
 * id, not text.
 */
@Composable internal fun PanelHeader(
    title: Int,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolIcon(Icons.Default.ArrowBack, R.string.browser_back, onClick = onBack)
            Text(
                stringResource(title),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            actions()
        }
    }
}

/**
 * Centered, muted message used in place of a list when there is nothing to show; title is a string
 * resource id.
 */
@Composable
internal fun EmptyLabel(title: Int) {
    Box(
        Modifier.fillMaxWidth().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(title),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Grid of the regular or the private tabs, with chips to switch between the two sets. The add
 * button creates a tab of whichever set is shown.
 */
@Composable internal fun TabsScreen(
    browser: BrowserController,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onNew: (Boolean) -> Unit,
) {
    // remember has no key, so the chosen set comes from the active tab only on first composition.
    // Later changes to the active tab do not move the chips.
    var isPrivate by remember { mutableStateOf(browser.active.isPrivate) }
    // Recomputed on every recomposition, so newly opened or closed tabs appear without extra
    // state.
    val tabs = browser.tabs.filter { it.isPrivate == isPrivate }
    Column {
        PanelHeader(R.string.tabs_title, onBack) {
            ToolIcon(
                Icons.Default.Add,
                if (isPrivate) R.string.tabs_new_private else R.string.tabs_new,
                onClick = { onNew(isPrivate) },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = !isPrivate,
                onClick = { isPrivate = false },
                label = { Text(stringResource(R.string.tabs_title)) },
            )
            FilterChip(
                selected = isPrivate,
                onClick = { isPrivate = true },
                label = {
                    Column {
                        Text(stringResource(R.string.tabs_private))
                        Text(
                            stringResource(R.string.tabs_private_body),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
        // Only the private list can be empty: close, the initializer and clearBrowsingData always
        // keep a regular tab.
        if (tabs.isEmpty()) {
            // The grid below is still composed but has zero items, so only this message and button
            // are visible.
            EmptyLabel(R.string.tabs_private_body)
            Button(
                onClick = { onNew(true) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(stringResource(R.string.tabs_new_private)) }
        }
        // Adaptive columns fit as many 150dp cells as the width allows, with at least one.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tab ids are the item keys, so a tab's grid cell keeps its state when tabs before it
            // close. TabItemContent returns a composable lambda that is invoked here with the grid
            // item scope and the index.
            items(tabs.size, key = { tabs[it].id }) { index ->
                TabItemContent(tabs, browser) { onOpen(it.id) }(this, index)
            }
        }
    }
}

/**
 * Searchable list of pages with per-row remove. A Clear action appears only when the caller passes
 * onClear.
 */
@Composable internal fun PageListScreen(
    title: Int,
    emptyMessage: Int,
    pages: List<Page>,
    onBack: () -> Unit,
    onOpen: (Page) -> Unit,
    onRemove: (Page) -> Unit,
    onClear: (() -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    // Recomputed only when the query or the page list changes. The trimmed needle is matched
    // against title or URL ignoring case, so " Wiki " matches a title "wikipedia". A blank query
    // gives "" and keeps every page.
    val filtered = remember(query, pages) {
        val needle = query.trim()
        pages.filter {
            it.title.contains(needle, ignoreCase = true) ||
                it.url.contains(needle, ignoreCase = true)
        }
    }
    Column {
        PanelHeader(title, onBack) {
            // Clear is hidden for an empty list, so the confirm dialog cannot be opened with
            // nothing to clear.
            if (onClear != null && pages.isNotEmpty()) {
                TextButton(onClick = { confirming = true }) {
                    Text(stringResource(R.string.common_clear))
                }
            }
        }
        // The search field exists only when there are pages, so a query can never hide a list that
        // has entries without the field being visible.
        if (pages.isNotEmpty()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text(stringResource(R.string.library_search)) },
                singleLine = true,
            )
        }
        if (filtered.isEmpty()) {
            // With no pages the caller's message is shown. With pages that all fail the filter,
            // the no-matches message is shown.
            EmptyLabel(if (pages.isEmpty()) emptyMessage else R.string.library_no_matches)
        } else {
            LazyColumn {
                items(filtered.size, key = { filtered[it].url }) { index ->
                    PageItem(filtered[index], onOpen, onRemove)
                }
            }
        }
        if (confirming) {
            // Clear runs first and then the dialog closes, so a throwing onClear leaves the dialog
            // open.
            ConfirmDialog(
                R.string.settings_clear_confirm,
                onClose = { confirming = false },
                onConfirm = {
                    onClear?.invoke()
                    confirming = false
                },
            )
        }
    }
}

/**
 * Browsing history grouped into day sections, with search and clear-all that acts directly on
 * browser.data.
 */
@Composable internal fun HistoryScreen(
    browser: BrowserController,
    onBack: () -> Unit,
    onOpen: (Page) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    val history = browser.data.history
    // The time zone is read once per composition lifetime, so a change to the device zone is not
    // picked up while the screen stays.
    val zone = remember { ZoneId.systemDefault() }
    val sections = remember(query, history) {
        // The current time is captured only when query or history changes. A screen left open past
        // midnight keeps its old Today/Yesterday split until one of them changes.
        HistoryGroups.sections(history, query, System.currentTimeMillis(), zone)
    }
    Column {
        PanelHeader(R.string.history_title, onBack) {
            if (history.isNotEmpty()) {
                TextButton(onClick = { confirming = true }) {
                    Text(stringResource(R.string.common_clear))
                }
            }
        }
        if (history.isNotEmpty()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text(stringResource(R.string.library_search)) },
                singleLine = true,
            )
        }
        if (sections.isEmpty()) {
            EmptyLabel(if (history.isEmpty()) R.string.empty_history else R.string.library_no_matches)
        } else {
            // One flat list: each section is a header row followed by that day's rows.
            LazyColumn {
                for (section in sections) {
                    // Header keys use a "day-" prefix and row keys combine bucket and URL, so a
                    // header and a row can never share a key. The same URL can also appear under
                    // two different days.
                    item(key = "day-${section.bucket}") { HistorySectionHeader(section) }
                    items(section.entries.size, key = { "${section.bucket}-${section.entries[it].url}" }) { index ->
                        historyItemContent(section.entries, { onOpen(Page(it.title, it.url)) }, browser)(this, index)
                    }
                }
            }
        }
        if (confirming) {
            ConfirmDialog(
                R.string.settings_clear_confirm,
                onClose = { confirming = false },
                onConfirm = {
                    browser.data.clearHistory()
                    confirming = false
                },
            )
        }
    }
}

/**
 * One row of PageListScreen; the whole row opens the page and the trailing content handles
 * removal.
 */
@Composable private fun PageItem(page: Page, onOpen: (Page) -> Unit, onRemove: (Page) -> Unit) {
    ListItem(
        headlineContent = pageLabelText(page),
        supportingContent = pageUrlText(page),
        trailingContent = pageRemoveIcon(onRemove, page),
        modifier = Modifier.clickable(onClick = pageOpenAction(onOpen, page)),
    )
}

/**
 * Day title shown above each history section.
 */
@Composable private fun HistorySectionHeader(section: HistorySection) {
    Text(
        stringResource(section.bucket.label),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The when has no else branch, so a new HistoryBucket value fails to compile until it gets a label
 * here.
 */
private val HistoryBucket.label: Int
    get() = when (this) {
        HistoryBucket.TODAY -> R.string.history_today
        HistoryBucket.YESTERDAY -> R.string.history_yesterday
        HistoryBucket.EARLIER -> R.string.history_earlier
    }

/**
 * Download list whose status line is refreshed by polling while any download is still in progress.
 */
@Composable internal fun DownloadScreen(
    browser: BrowserController,
    onBack: () -> Unit,
) {
    val downloads = browser.data.downloads
    val context = LocalContext.current
    // produceState is keyed on the downloads list, so the polling coroutine restarts when entries
    // are added or removed. It is cancelled when the screen leaves composition.
    val statuses by produceState(initialValue = emptyMap<Long, DownloadStatus>(), downloads) {
        val ids = downloads.map { it.id }
        // With no downloads nothing is queried and the map stays empty.
        if (ids.isEmpty()) return@produceState
        // Poll until every download has finished or failed.
        while (true) {
            value = withContext(Dispatchers.IO) {
                queryDownloadStatuses(browser, ids)
            }
            // Polling stops when the query yields nothing, which includes a failed query, or when
            // every status is successful or failed. For example, {1: running, 2: successful} keeps
            // polling, while {1: failed, 2: successful} stops.
            if (value.isEmpty() || value.values.none {
                    it.status != DownloadManager.STATUS_SUCCESSFUL &&
                        it.status != DownloadManager.STATUS_FAILED
                }
            ) return@produceState
            // 750ms between queries keeps the progress moving without querying continuously.
            delay(750L)
        }
    }
    Column {
        PanelHeader(R.string.browser_downloads, onBack)
        if (downloads.isEmpty()) {
            EmptyLabel(R.string.download_empty)
        } else {
            LazyColumn {
                items(downloads.size, key = { downloads[it].id }) { index ->
                    DownloadItem(downloads[index], browser, context, statuses)
                }
            }
        }
    }
}

/** Status of each download in one query, off the main thread. */
internal fun queryDownloadStatuses(browser: BrowserController, ids: List<Long>): Map<Long, DownloadStatus> =
    runCatching { browser.downloads.statuses(ids) }.getOrDefault(emptyMap())

/**
 * One download row: name, then host and status joined by " · ". Tapping it opens the file only
 * once the download has succeeded.
 */
@Composable private fun DownloadItem(
    download: SavedDownload,
    browser: BrowserController,
    context: Context,
    statuses: Map<Long, DownloadStatus>,
) {
    val status = statuses[download.id]
    val finished = status?.status == DownloadManager.STATUS_SUCCESSFUL
    // A running download shows its progress; one without a known total shows no number.
    val state = when (status?.status) {
        null -> null
        DownloadManager.STATUS_SUCCESSFUL -> stringResource(R.string.download_finished)
        DownloadManager.STATUS_FAILED -> stringResource(R.string.download_failed)
        else -> status.progress?.let { "$it%" }
    }
    ListItem(
        headlineContent = { Text(download.name) },
        supportingContent = { Text(listOfNotNull(download.host, state).joinToString(" · ")) },
        modifier = Modifier.clickable(enabled = finished) {
            // When open reports false, the user gets a notice instead of a silent tap.
            if (!browser.downloads.open(context, download.id)) browser.notify(R.string.download_open_failed)
        },
    )
}

/**
 * Settings panel. Every settings row is built by SettingsScreenItems inside one lazy item, and
 * clearing all data is confirmed first.
 */
@Composable internal fun SettingsScreen(
    browser: BrowserController,
    onBack: () -> Unit,
    onNotices: () -> Unit,
    onOnboarding: () -> Unit,
    onClear: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val settings = browser.data.settings
    val context = LocalContext.current
    var confirming by remember { mutableStateOf(false) }
    // The version name is looked up once and kept across recompositions.
    val version = remember { versionName(context) }
    Column {
        PanelHeader(R.string.settings_title, onBack)
        LazyColumn(Modifier.fillMaxHeight()) {
            item {
                // The last-but-one argument only raises the confirming flag; the actual clear
                // happens in the dialog below.
                with(SettingsScreenItems(settings, browser, context, onOnboarding, onPrivacy, onNotices, { confirming = true }, version)) { Content() }
            }
        }
        if (confirming) {
            ConfirmDialog(
                R.string.mac_clear_data,
                R.string.clear_data_body,
                onClose = { confirming = false },
                onConfirm = onClear,
            )
        }
    }
}

/**
 * Falls back to "1.0" when the package lookup throws, returns a null name, or returns a blank one.
 */
private fun versionName(context: Context): String =
    runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()?.takeUnless { it.isBlank() } ?: "1.0"

@Composable internal fun SearchEnginePicker(
    selected: SearchEngine,
    onSelect: (SearchEngine) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the list item, so the menu opens over the setting's row.
    Box(contentAlignment = Alignment.TopStart) {
        ListItem(
            headlineContent = { Text(stringResource(R.string.search_engine_title)) },
            supportingContent = { Text(selected.displayName) },
            modifier = Modifier.clickable { expanded = true },
        )
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Every SearchEngine entry is offered in declaration order. Picking one reports it and
            // then closes the menu.
            for (engine in SearchEngine.entries) {
                DropdownMenuItem(
                    text = { Text(engine.displayName) },
                    onClick = {
                        onSelect(engine)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Shows the notices text as one selectable block that scrolls inside a lazy column.
 */
@Composable internal fun NoticesScreen(notices: String, onBack: () -> Unit) {
    Column {
        PanelHeader(R.string.settings_licenses, onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            item {
                // SelectionContainer lets the user select and copy the text.
                SelectionContainer { Text(notices, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Confirmation shared by the clear actions. The confirm button is always labelled with the clear
 * string, and tapping outside or Cancel calls onClose.
 */
@Composable private fun ConfirmDialog(
    title: Int,
    detail: Int? = null,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(R.string.common_clear)) } },
        dismissButton = { TextButton(onClose) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(title)) },
        text = detail?.let { { Text(stringResource(it)) } },
    )
}
